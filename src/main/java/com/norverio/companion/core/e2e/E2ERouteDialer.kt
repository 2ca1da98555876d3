package com.norverio.companion.core.e2e

import okhttp3.HttpUrl

/**
 * Dials a session, either directly at a URL or through a relay node.
 */
interface E2ERouteDialer {
    suspend fun direct(
        url: HttpUrl,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ): E2ESession

    /**
     * Unlike direct, a relay dial also needs hostId and admission; timeoutMs is in milliseconds.
     */
    suspend fun relay(
        node: String,
        hostId: ByteArray,
        admission: ByteArray,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ): E2ESession
}
