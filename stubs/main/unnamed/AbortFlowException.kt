// Stand-in for kotlinx-coroutines' internal AbortFlowException as R8 renamed it.
package unnamed

import java.util.concurrent.CancellationException

/** Aborts a flow collection; [owner] tells which collector threw it. */
class v(val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
