// Stand-in for Compose's AndroidComposeView as its semantics checkers use it (placeholder name).
package unnamed;

/**
 * The view that hosts a composition: it lays out pending changes and owns the semantics tree.
 */
public interface ComposeHostView {
    void measureAndLayout(boolean sendPointerUpdate);

    SemanticsOwner getSemanticsOwner();

    /**
     * Compose's SemanticsOwner: gives the root of the current semantics tree.
     */
    interface SemanticsOwner {
        Object rootNode();
    }
}
