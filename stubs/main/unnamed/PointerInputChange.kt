// Stand-in for Compose's PointerInputChange as R8 renamed it.
package unnamed

interface dd8 {
    /** Whether the pointer is pressed. */
    val d: Boolean
}
