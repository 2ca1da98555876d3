package com.norverio.companion.core.e2e

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/** Open a stream on the link within [timeoutMs]. */
internal class OpenStreamTimed(
    private val timeoutMs: Int,
    private val link: E2ELink,
) : suspend (CoroutineScope) -> Any? {
    /**
     * A stream slower than timeoutMs raises TimeoutCancellationException instead of returning.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        withTimeout(timeoutMs.toLong()) { link.stream() }
}
