package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

internal suspend fun runOwner(owner: BlockOwner, scope: CoroutineScope) {
  while (scope.isActive) {
    // A fresh ObjectRef each round keeps the previous round's terminal value from ending the next
    // inner loop.
    val target = ObjectRef()

    // A null waiter or result falls to else and waits again.
    target.value = owner.waiter()?.await()

    when (val value = target.value) {
      is PendingState -> {
        owner.onPending(value)

        try {
          // Feeds each value to the block until an error or close state arrives.
          owner.runInner { processValue ->
            while (true) {
              when (val current = target.value) {
                is ErrorState, is ClosedState -> break
                is ValueState -> processValue(current)
              }

              target.value = owner.waiter()?.await()
            }
          }

          when (val termination = target.value) {
            is ErrorState -> owner.onError(termination)
            is ClosedState -> owner.onClosed()
          }
        } catch (e: CancellationException) {
          // Cancellation inside the block is reported as closed, not as an error.
          owner.onClosed()
        }
      }
      else -> continue
    }
  }
}
