// Stand-in for the handler of a library's queued items (placeholder name).
package unnamed;

/**
 * Handles items taken from a queue.
 */
public interface ItemHandler {
    void handle(QueuedItem item);
}
