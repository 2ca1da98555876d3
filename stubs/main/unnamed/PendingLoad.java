// Stand-in for an image loader's pending load (placeholder name).
package unnamed;

/**
 * An image load not yet finished.
 */
public interface PendingLoad {
    boolean cancel(boolean mayInterruptIfRunning);
}
