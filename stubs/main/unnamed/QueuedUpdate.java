// Stand-in for a library's queue of updates applied together (placeholder name).
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Updates queued from any thread and applied in order by process.
 */
public final class QueuedUpdate {
    public final ConcurrentLinkedQueue<Runnable> updates = new ConcurrentLinkedQueue<>();

    /**
     * Applies every queued update, including those queued while it runs.
     */
    public static void process(QueuedUpdate queued) {
        Runnable update;
        while ((update = queued.updates.poll()) != null) {
            update.run();
        }
    }
}
