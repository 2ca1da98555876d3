package com.norverio.companion.core.e2e

import com.norverio.companion.core.Connection
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * The shared source of links.
 *
 * Links are keyed by connection id and reused across clients. An entry is
 * dropped only by [remove].
 */
class E2ELinks(
    private val dialer: E2ERouteDialer,
    private val scope: CoroutineScope,
    private val config: E2ELink.Config = E2ELink.Config(),
) {
    private val links = HashMap<String, E2ELink>()
    private var foreground = true
    private var alwaysOn = false

    fun link(connectionId: String, e2e: ConnectionE2E?, token: String): E2ELink? {
        e2e ?: return null
        // Lookup and insert share one lock, so concurrent callers for the same id get the same
        // link.
        val (link, created) = synchronized(links) {
            val existing = links[connectionId]
            if (existing != null) {
                existing to false
            } else {
                val fresh = E2ELink(connectionId, e2e, token, dialer, scope, config)
                // Presence is applied under the lock before the link is stored, so a concurrent
                // presence call cannot leave it stale.
                fresh.presence(foreground, alwaysOn)
                links[connectionId] = fresh
                fresh to true
            }
        }
        // Runs outside the lock; a fresh link was already built with this e2e and token.
        if (!created) link.update(e2e, token)
        return link
    }

    /** Forget a connection: drop its link and suspend it. */
    fun remove(connectionId: String) {
        val link = synchronized(links) { links.remove(connectionId) }
        // Suspended outside the lock; a missing id is a no-op.
        link?.suspendLink()
    }

    fun presence(foreground: Boolean, alwaysOn: Boolean) {
        val all = synchronized(links) {
            this.foreground = foreground
            this.alwaysOn = alwaysOn
            // Snapshot under the lock; links created after this read the new flags themselves.
            links.values.toList()
        }
        for (link in all) {
            link.presence(foreground, alwaysOn)
        }
    }

    /** The link's client for [connection], else [base]. */
    fun clientFor(connection: Connection, token: String?, base: OkHttpClient): OkHttpClient =
        link(connection, token)?.httpClient(base) ?: base

    /** A new link that is not kept among the shared ones. */
    fun detached(connectionId: String, e2e: ConnectionE2E, credential: String) =
        E2ELink(connectionId, e2e, credential, dialer, scope, config)

    fun existing(connectionId: String): E2ELink? = synchronized(links) { links[connectionId] }

    fun link(connection: Connection, token: String?): E2ELink? {
        // No token means no link, so clientFor returns base.
        if (!connection.usesE2E || token == null) return null
        return link(connection.id, connection.e2e, token)
    }
}
