// Stand-in for the exception a library's request completes with (placeholder name).
package unnamed;

/**
 * A request that failed.
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
