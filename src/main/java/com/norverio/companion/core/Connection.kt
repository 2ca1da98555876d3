package com.norverio.companion.core

import com.norverio.companion.core.e2e.ConnectionE2E
import com.norverio.companion.core.e2e.LenientConnectionE2ESerializer
import kotlinx.serialization.Serializable

/**
 * A saved connection, identified by [id].
 */
@Serializable
class Connection private constructor(
    val id: String,
    /** Non-null when the connection uses end-to-end encryption. */
    @Serializable(with = LenientConnectionE2ESerializer::class)
    val e2e: ConnectionE2E? = null,
) {
    val usesE2E: Boolean get() = e2e != null

    /**
     * Both "[fe80::1]" and "fe80::1" yield "[fe80::1]". Brackets are stripped first, so a
     * bracketed literal is never wrapped twice. Hosts without a colon are cut at any '%'.
     */
    companion object {
        /**
         * An IPv6 literal needs URL-authority brackets (RFC 2732); accept that already-bracketed
         * form, and bracket a bare literal before reconstructing a URL.
         */
        fun urlHost(host: String): String =
            (if (host.startsWith("[") && host.endsWith("]")) host.substring(1, host.length - 1) else host)
                .let { if (':' in it) "[$it]" else it.substringBefore('%') }
    }
}
