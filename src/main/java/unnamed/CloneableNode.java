/*
 * A BranchNode built over a NodeTree that exposes its inherited root through getRoot and meets
 * Copyable by returning duplicate() from clone.
 */
package unnamed;

public final class CloneableNode extends BranchNode implements Copyable {
    public CloneableNode(NodeTree tree) {
        super(tree);
    }

    @Override // unnamed.BranchNode
    public final NodeTree getRoot() {
        return this.root;
    }

    @Override // unnamed.Copyable
    public final Object clone() {
        return duplicate();
    }
}
