// Stand-in for Compose's AwaitPointerEventScope.
package unnamed

interface AwaitPointerEventScope {
    /** The pointer input node this scope belongs to. */
    val node: SuspendingPointerInputModifierNode

    /** Suspends until the next pointer event on [pass] and returns it. */
    suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent
}
