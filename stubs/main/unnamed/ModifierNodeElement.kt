// Stand-in for Compose's ModifierNodeElement.
package unnamed

abstract class ModifierNodeElement {
    /** Creates the element's node. */
    abstract fun create(): ModifierNode

    /** Updates an existing node to this element. */
    abstract fun update(node: ModifierNode)
}
