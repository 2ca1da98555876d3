// Stand-in for Compose's AwaitPointerEventScope as R8 renamed it.
package unnamed

interface awa {
    /** The pointer input node this scope belongs to. */
    val n0: bwa

    /** Suspends until the next pointer event on [pass] and returns it. */
    suspend fun c(pass: vc8): PointerEvent
}
