package com.norverio.companion.core

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * One advertised route to the companion: an absolute authority [url] (scheme, host and
 * optional port), its [kind] and its [priority] (lower comes first).
 *
 * Built only through [create], so every value has passed its checks.
 */
@Serializable(with = CompanionEndpointSerializer::class)
@ConsistentCopyVisibility
data class CompanionEndpoint private constructor(
    val url: String,
    val kind: CompanionEndpointKind,
    val priority: Int,
) {
    /** Whether the route is reached over HTTPS. */
    val isSecure: Boolean
        get() = url.toHttpUrlOrNull()?.isHttps == true

    companion object {
        private const val TAILNET_SUFFIX = ".ts.net"

        /**
         * The endpoint, or null when [url] is not an absolute http(s) authority (no user info,
         * path, query or fragment), a hosted route is not HTTPS, or a tailnet route is not HTTP
         * to a `.ts.net` name.
         */
        fun create(url: String, kind: CompanionEndpointKind, priority: Int): CompanionEndpoint? {
            val parsed = url.toHttpUrlOrNull() ?: return null
            // HttpUrl reads "http://host" and "http://host/" alike, so the raw text is checked for
            // a path too.
            val rest = url.substringAfter("://").substringAfter('/', "")
            if (rest.isNotEmpty() || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
                parsed.query != null || parsed.fragment != null
            ) {
                return null
            }
            val allowed = when (kind) {
                CompanionEndpointKind.HOSTED -> parsed.isHttps
                CompanionEndpointKind.TAILNET -> !parsed.isHttps && parsed.host.endsWith(TAILNET_SUFFIX)
                CompanionEndpointKind.LAN, CompanionEndpointKind.BONJOUR -> true
            }
            return if (allowed) CompanionEndpoint(url, kind, priority) else null
        }
    }
}
