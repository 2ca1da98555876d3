// Stand-in for kotlinx.coroutines.channels.Channel<Unit> as Compose's content capture signals it (placeholder name).
package unnamed

import kotlinx.coroutines.channels.Channel

/**
 * A conflated channel of wake-up signals; [trySend] never suspends.
 */
class EventChannel {
    val channel = Channel<Unit>(Channel.CONFLATED)

    fun trySend(element: Unit): Boolean = channel.trySend(element).isSuccess
}
