// Stand-in for Compose's SuspendingPointerInputModifierNode.
package unnamed

interface SuspendingPointerInputModifierNode : PointerInputScope {
    /** The current pointer event. */
    val currentEvent: PointerEvent

    /** Runs [block] in a pointer event scope of this node and returns its result. */
    suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R
}
