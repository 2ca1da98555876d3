/*
 * Relay race lane: the block dials each node RouteRace.walkRelayNodes passes it through the link's
 * dialer within relayTimeoutMs, producing a relay Live.
 */
package com.norverio.companion.core.e2e

/** The relay lane: tries the relay nodes through [RouteRace.walkRelayNodes]. */
internal class RelayLane(
    private val nodes: List<String>,
    private val link: E2ELink,
    private val hostId: ByteArray,
    private val admission: ByteArray,
    private val key: ByteArray,
    private val psk: ByteArray,
) : suspend () -> E2ELink.Live {
    override suspend fun invoke() = RouteRace.walkRelayNodes(nodes) { node ->
        val session = link.dialer.relay(
            node,
            hostId,
            admission,
            key,
            psk,
            link.config.relayTimeoutMs,
        )
        // The label is the node that answered, so hop reports and the Connected state name that
        // relay.
        E2ELink.Live(session, E2ERoute.RELAY, node, link.nowMs())
    }
}
