/*
 * Direct race lane: dials url through the link's dialer within directTimeoutMs and wraps the
 * session as a Live.
 */
package com.norverio.companion.core.e2e

import okhttp3.HttpUrl

/** The direct lane: dials [url] straight, without a relay. */
internal class DirectLane(
    private val link: E2ELink,
    private val url: HttpUrl,
    private val key: ByteArray,
    private val psk: ByteArray,
    private val route: E2ERoute,
) : suspend () -> E2ELink.Live {
    override suspend fun invoke(): E2ELink.Live {
        val session = link.dialer.direct(url, key, psk, link.config.directTimeoutMs)
        // since comes from the link's monotonic nowMs, so ended can detect an early drop.
        return E2ELink.Live(session, route, url.host, link.nowMs())
    }
}
