// Stand-in for Compose's SuspendingPointerInputModifierNode as R8 renamed it.
package unnamed

interface bwa : hd8 {
    /** The current pointer event. */
    val A0: PointerEvent

    /** Runs [block] in a pointer event scope of this node and returns its result. */
    suspend fun <R> f1(block: suspend awa.() -> R): R
}
