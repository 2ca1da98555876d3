// Stand-in for the receiver of a library's bound action reference (placeholder name).
package unnamed;

/**
 * Receives the items that an ActionInvoker in mode 0 is invoked with.
 */
public interface ActionTarget {
    void handle(ActionItem item);
}
