/*
 * Config's default sleep: suspends the calling coroutine for the given milliseconds.
 */
package com.norverio.companion.core.e2e

import kotlinx.coroutines.delay

internal class ConfigDelay : suspend (Long) -> Unit {
    override suspend fun invoke(millis: Long) {
        delay(millis)
    }
}
