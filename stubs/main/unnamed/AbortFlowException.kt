// Stand-in for kotlinx-coroutines' internal AbortFlowException.
package unnamed

import java.util.concurrent.CancellationException

/** Aborts a flow collection; [owner] tells which collector threw it. */
class AbortFlowException(val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
