// Stand-in for the owner a library's coroutine state loop drives (placeholder name).
package unnamed

import kotlinx.coroutines.Deferred

interface BlockOwner {
    /** The next state to await, or null when there is none yet. */
    fun waiter(): Deferred<*>?

    fun onPending(state: PendingState)

    /** Runs [block] with the owner's value processor. */
    suspend fun runInner(block: suspend (processValue: suspend (ValueState) -> Unit) -> Unit)

    fun onError(state: ErrorState)

    fun onClosed()
}
