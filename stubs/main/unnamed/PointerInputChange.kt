// Stand-in for Compose's PointerInputChange.
package unnamed

interface PointerInputChange {
    /** Whether the pointer is pressed. */
    val pressed: Boolean
}
