// Stand-in for an item of a library's queue (placeholder name).
package unnamed;

/**
 * An item waiting in a queue. A released item is no longer handled.
 */
public class QueuedItem {
    public volatile boolean released;
}
