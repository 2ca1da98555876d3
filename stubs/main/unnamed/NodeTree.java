// Stand-in for the tree type that a library's branch nodes are bound to (placeholder name).
package unnamed;

public interface NodeTree {
}
