// Stand-in for a library's action picked by its index (placeholder name).
package unnamed;

/**
 * The action with the given index.
 */
public final class IndexedAction {
    public final int index;

    public IndexedAction(int index) {
        this.index = index;
    }
}
