package com.norverio.companion.core.e2e

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Adapts an [E2EDialer] to [E2ERouteDialer].
 */
fun E2EDialer.asRouteDialer(): E2ERouteDialer = object : E2ERouteDialer {
    // The labelled receiver sends the call to the wrapped dialer instead of back into this object.
    override suspend fun direct(
        url: HttpUrl,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ) = this@asRouteDialer.direct(url, transportKey, psk, timeoutMs)

    override suspend fun relay(
        node: String,
        hostId: ByteArray,
        admission: ByteArray,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ) = this@asRouteDialer.relay(node, hostId, admission, transportKey, psk, timeoutMs)
}

/**
 * Turns off the client's own retry on connection failure and retries
 * through [RetryReadsOnce] instead.
 */
fun OkHttpClient.Builder.readsOnlyRetry(): OkHttpClient.Builder {
    // With the client's own retry off, only RetryReadsOnce decides whether a failed request is
    // sent again.
    retryOnConnectionFailure(false)
    addInterceptor(RetryReadsOnce)
    return this
}
