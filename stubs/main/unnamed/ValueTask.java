// Stand-in for java.util.concurrent.Callable as Play services' Tasks call it (placeholder name).
package unnamed;

/**
 * Work that computes a value or fails.
 */
public interface ValueTask {
    Object call() throws Exception;
}
