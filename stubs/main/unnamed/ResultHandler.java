// Stand-in for a library's completion handler taking an exception and a value (placeholder name).
package unnamed;

/**
 * Receives the outcome of a request: an exception, or null, and a value.
 */
public interface ResultHandler {
    void complete(RequestException exception, Object value);
}
