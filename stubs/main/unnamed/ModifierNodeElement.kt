// Stand-in for Compose's ModifierNodeElement as R8 renamed it.
package unnamed

abstract class sb7 {
    /** Creates the element's node. */
    abstract fun b(): mb7

    /** Updates an existing node to this element. */
    abstract fun c(node: mb7)
}
