package unnamed

import kotlinx.coroutines.flow.FlowCollector

fun sameLong(
    a: Long,
    b: Long,
): Boolean = a == b

/** Emits [value] to [flow], then aborts the collection with [owner] as its marker. */
suspend fun <T> emitSuspending(
    flow: FlowCollector<T>,
    value: T,
    owner: Any,
) {
    flow.emit(value)
    // This always throws after emit returns, so the collection ends after exactly one value.
    throw AbortFlowException(owner)
}
