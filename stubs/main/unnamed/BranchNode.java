// Stand-in for a library's tree branch node base class (placeholder name).
package unnamed;

/**
 * A node bound to the tree it belongs to. duplicate returns a shallow copy of the node, of the same
 * class and bound to the same tree.
 */
public class BranchNode implements Cloneable {
    protected NodeTree root;

    public BranchNode(NodeTree root) {
        this.root = root;
    }

    public NodeTree getRoot() {
        return root;
    }

    public Object duplicate() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
