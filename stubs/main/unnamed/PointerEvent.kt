// Stand-in for Compose's PointerEvent.
package unnamed

interface PointerEvent {
    /** The changes of the event. */
    val changes: List<PointerInputChange>
}
