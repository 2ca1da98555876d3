// Stand-in for a library's holder of a runnable posted to run once (placeholder name).
package unnamed;

/**
 * Holds the runnable that is still to run, or null.
 */
public class PendingRunnableHolder {
    public Runnable pendingRunnable;
}
