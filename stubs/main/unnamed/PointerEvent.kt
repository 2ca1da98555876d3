// Stand-in for Compose's PointerEvent as R8 renamed it (placeholder name).
package unnamed

interface PointerEvent {
    /** The changes of the event. */
    val a: List<dd8>
}
