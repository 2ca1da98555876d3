package com.norverio.companion.core.e2e

import kotlinx.coroutines.CoroutineScope

/** Kick the link after waiting [wait] milliseconds. */
internal class EndedKick(
    private val wait: Long,
    private val link: E2ELink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the scope is cancelled during the wait, the kick never happens.
        link.config.sleep(wait)
        link.kick()
    }
}
