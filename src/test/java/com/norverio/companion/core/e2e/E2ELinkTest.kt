/*
 * Runs E2ELink and E2ELinks over the Peers test network. The tests cover an OkHttp client carried
 * over a saved connection's link, upgrading from the relay to Wi‑Fi, redialing after a go-away,
 * failing once the phone is removed, benching a route that drops soon after connecting, and
 * per-hop failure reports. Links run in a supervisor scope on the IO dispatcher that is cancelled
 * after each test. Their state, hops and sessionSwaps are read as current values and waited on
 * with eventually.
 */
package com.norverio.companion.core.e2e

import com.norverio.companion.core.Connection
import com.norverio.companion.core.e2e.E2EConnectionProblem.*
import com.norverio.companion.core.e2e.E2ELink.State
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class E2ELinkTest {
    private val peers = Peers()
    /**
     * SupervisorJob keeps one failing link coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Short timings keep the tests fast. The benching test raises flapWindowMs to 30 seconds
     * itself.
     */
    private val config = E2ELink.Config(headStartMs = 100, flapWindowMs = 0, networkSettleMs = 10)
    /**
     * Lists only the relay node, with no direct endpoints, so the first session has to go through
     * the relay.
     */
    private val relayOnly = peers.e2e(listOf("relay1.fleet.example"), direct = emptyList())

    @After fun stop() {
        scope.cancel()
        peers.stop()
    }

    private fun link(e2e: ConnectionE2E, config: E2ELink.Config = this.config) =
        E2ELink("c1", e2e, peers.token, peers.dialer.asRouteDialer(), scope, config)

    @Test fun aSavedConnectionsClientCarriesHttpOverItsLink() {
        val links = E2ELinks(peers.dialer.asRouteDialer(), scope, config)
        // The connection is decoded from the same JSON shape as a saved one, with the pairing
        // produced by Peers.
        val connection = Json.decodeFromString(Connection.serializer(), """{"id":"c1","e2e":${peers.json(peers.e2e())}}""")
        val client = links.clientFor(connection, peers.token, OkHttpClient())
        val url = connection.e2e!!.baseUrl.resolve("/v1/status")!!
        assertEquals("hello /v1/status", client.newCall(Request.Builder().url(url).build()).execute().body!!.string())
        // clientFor created link c1, and existing returns it.
        val link = links.existing("c1")!!
        assertEquals(State.Connected(E2ERoute.WIFI, "127.0.0.1"), link.state.value)
        assertEquals(listOf(E2EHopReport.Mark.OK, 8), listOf(link.hops.value.wifi.mark, link.hops.value.sessionId!!.length))
        // A saved pairing that doesn't decode, or no token, leaves the base client.
        val base = OkHttpClient()
        val broken = Json.decodeFromString(Connection.serializer(), """{"id":"c2","e2e":{"descriptor":1}}""")
        // A pairing that doesn't decode and a missing token each return the very same base client
        // instance.
        assertEquals(listOf(base, base), listOf(links.clientFor(broken, peers.token, base), links.clientFor(connection, null, base)))
    }

    @Test fun aRelayChannelIsUpgradedToWifiAndDrained() = runBlocking {
        val link = link(relayOnly)
        val relayed = link.session()
        assertEquals(State.Connected(E2ERoute.RELAY, "relay1.fleet.example"), link.state.value)
        // Adding the LAN endpoint makes the link switch to Wi‑Fi and close the old relayed
        // session. The first relay session plus the Wi‑Fi one make two swaps.
        link.update(relayOnly.withDirect(listOf(peers.lan)), peers.token)
        eventually { link.state.value == State.Connected(E2ERoute.WIFI, "127.0.0.1") }
        withTimeout(5_000) { relayed.closed.await() }
        assertEquals(2, link.sessionSwaps.value)
    }

    @Test fun goAwayRedialsAndRemovalStopsTheLink() = runBlocking {
        val link = link(peers.e2e())
        val first = link.session()
        // The computer sends a go-away on its latest session, and the link must redial and close
        // the first session.
        peers.computer.sessions.last().let { it.locked { it.muxOrNull!!.goAway(0L) } }
        eventually { link.sessionSwaps.value == 2 }
        withTimeout(5_000) { first.closed.await() }
        // Removing the phone on the computer side makes the link fail with REMOVED. stream then
        // throws until retryNow dials again.
        peers.computer.sessions.last().remove()
        eventually { link.state.value == State.Failed(REMOVED) }
        assertEquals("removed this phone", link.hops.value.computer.detail)
        assertEquals(REMOVED, assertThrows(E2ELinkException::class.java) { runBlocking { link.stream() } }.problem)
        link.retryNow()
        assertEquals("hello /again", link.stream().get("/again"))
    }

    @Test fun aRouteThatDropsSoonSitsOutUntilTheNetworkChanges() = runBlocking {
        val link = link(peers.e2e(), config.copy(flapWindowMs = 30_000))
        link.session()
        // Closing normally soon after connecting, inside the 30-second flap window, benches Wi‑Fi
        // and sends the link back to Connecting. A network change clears the bench.
        peers.computer.sessions.last().close(1000)
        eventually { link.benchedRoutes == setOf(E2ERoute.WIFI) }
        assertEquals(State.Connecting, link.state.value)
        link.networkChanged(offline = false)
        eventually { link.state.value is State.Connected && link.benchedRoutes.isEmpty() }
    }

    @Test fun failuresExplainEachHopAndTimeoutsSurfaceAsConnectErrors() = runBlocking {
        // The host is detached from the relay and the only direct endpoint is dead, so every route
        // fails and the link reports COMPUTER_ASLEEP.
        peers.relay.detach(peers.hostId)
        val link = link(relayOnly.withDirect(listOf(peers.dead)))
        assertEquals(COMPUTER_ASLEEP, assertThrows(E2ELinkException::class.java) { runBlocking { link.session() } }.problem)
        val hops = link.hops.value
        assertEquals(listOf("no answer", "relay1", "not on the relay"), listOf(hops.wifi, hops.relay, hops.computer).map { it.detail })
        // The relay's close code and the relay hold both record that the computer was absent.
        assertEquals(listOf(4404, RelayBackoff.Hold.ABSENT, State.Failed(COMPUTER_ASLEEP)), listOf(hops.closeCode, link.relayHold, link.state.value))
        // A race that outlasts the open's timeout surfaces as a connect error.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            assertThrows(ConnectException::class.java) { link(peers.e2e(direct = listOf(peers.endpoint(silent.localPort)))).openStream(100) }
        }
        // The use block returns the caught exception, so Unit makes runBlocking and the test
        // return Unit as JUnit requires.
        Unit
    }
}
