/*
 * Tests LinkHost directly with a coroutine scope, an event sink that records each event name and
 * payload, and the loopback secret "s3cret". ask speaks raw HTTP/1.1 over a socket to the loopback
 * endpoint, so each test controls the exact header bytes. A 100 ms head start keeps route races
 * short. After each test, every link is stopped, the scope is cancelled and the peers are stopped,
 * in that order.
 */
package com.norverio.e2elink

import com.norverio.companion.core.e2e.*
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class LinkHostTest {
    private val peers = Peers()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    /**
     * headStartMs = 100 shortens the time a relay result must wait before it may win.
     */
    private val host = LinkHost(peers.dialer.asRouteDialer(), scope, { e, d -> events += e to d }, "s3cret", E2ELink.Config(headStartMs = 100))

    @After fun stop() {
        host.stopAll()
        scope.cancel()
        peers.stop()
    }

    private fun ask(endpoint: LinkEndpoint, headers: String = "X-OMB-Loopback: s3cret\r\n"): String =
        Socket("127.0.0.1", endpoint.baseUrl.substringAfterLast(':').toInt()).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write("GET /v1/status HTTP/1.1\r\nHost: x\r\n$headers\r\n".toByteArray())
            socket.shutdownOutput()
            runCatching { socket.getInputStream().readAllBytes().decodeToString().substringAfter("\r\n\r\n") }.getOrDefault("")
        }

    private fun coded(block: suspend () -> Any?): String =
        assertThrows(LinkHostException::class.java) { runBlocking { block() } }.let { "${it.code}/${it.word}" }

    private fun named(event: String) = events.filter { it.first == event }.map { it.second }

    @Test fun startServesTheComputerOnLoopbackAndReportsTheRoute() {
        val endpoint = host.start("c1", peers.token, peers.json(peers.e2e()))
        assertEquals("hello /v1/status", ask(endpoint))
        val route = runBlocking { host.waitForRoute("c1", 5_000) }
        assertEquals(listOf("wifi", "127.0.0.1", 8), listOf(route["route"], route["address"], (route["sessionId"] as String).length))
        eventually { named(LinkHost.STATUS_EVENT).last()["state"] == "connected" }
        val status = host.status("c1")!!
        // With no relay nodes in the descriptor, relayRow is notAvailable.
        assertEquals(listOf(route["sessionId"], "notAvailable", endpoint.baseUrl), listOf(status["sessionId"], status["relayRow"], status["baseURL"]))
        assertEquals(mapOf("mark" to "ok", "detail" to "127.0.0.1"), (status["hops"] as Map<*, *>)["wifi"])
        assertEquals(listOf(mapOf("connectionId" to "c1", "endpoint" to endpoint.body())), named(LinkHost.ENDPOINT_EVENT))
        // Without exactly one right secret, or with an oversized head, nothing is answered.
        val refused = listOf("", "X-OMB-Loopback: s3cret\r\nx-omb-loopback: s3cret\r\n", "X-OMB-Loopback: s3cret\r\nX-Pad: ${"p".repeat(17_000)}\r\n")
        // A missing secret, the header repeated in another case, and a head over 17 000 bytes each
        // get no body.
        assertEquals(listOf("", "", ""), refused.map { ask(endpoint, it) })
    }

    @Test fun adoptPinsOnFirstUseAndAKeyMismatchStopsTheRunningLink() {
        val offered = peers.e2e().descriptor.toJson().toString()
        // The second entry has no scheme; only the valid LAN endpoint is expected to reach the
        // pinned direct list.
        val endpoints = """[{"url":"${peers.lan.url}","kind":"lan","priority":0},{"url":"10.0.0.1","kind":"lan","priority":0}]"""
        val (adoption, text) = host.adopt("c1", null, offered, endpoints)
        assertEquals(E2EAdoption.PINNED, adoption)
        assertEquals(listOf(peers.lan), LinkHost.decodeE2E(text!!).direct)
        // The same offer again is UNCHANGED, and malformed JSON is IGNORED and gives back the
        // stored text.
        assertEquals(E2EAdoption.UNCHANGED, host.adopt("c1", text, offered, endpoints).first)
        assertEquals(E2EAdoption.IGNORED to text, host.adopt("c1", text, "{", endpoints))
        val relayed = peers.e2e(listOf("relay1.fleet.example")).descriptor.toJson().toString()
        assertEquals(E2EAdoption.UPDATED, host.adopt("c1", text, relayed, "[]").first)
        host.start("c1", peers.token, text)
        runBlocking { host.waitForRoute("c1", 5_000) }
        val other = E2EDescriptor.of(P256KeyPair.generate().publicKey, null, emptyList()).toJson().toString()
        assertEquals(E2EAdoption.KEY_MISMATCH to text, host.adopt("c1", text, other, endpoints))
        // A repeated mismatch gives the same answer, and still only one stop event is expected.
        assertEquals(E2EAdoption.KEY_MISMATCH to text, host.adopt("c1", text, other, endpoints))
        assertEquals(listOf(mapOf("connectionId" to "c1", "reason" to "pinMismatch")), named(LinkHost.STOP_EVENT))
        assertNull(host.endpoint("c1"))
        // After a mismatch the link stays known but failed with cannotVerify, and both start and
        // waitForRoute refuse with E2E_STOPPED.
        assertEquals(listOf("failed", "cannotVerify"), host.status("c1")!!.let { listOf(it["state"], it["problem"]) })
        assertEquals("E2E_STOPPED/cannotVerify", coded { host.start("c1", peers.token, text) })
        assertEquals("E2E_STOPPED/cannotVerify", coded { host.waitForRoute("c1", 100) })
    }

    @Test fun lifecycleNetworkAndStop() {
        val relayed = peers.e2e(listOf("relay1.fleet.example"), direct = emptyList())
        val first = host.start("c1", peers.token, peers.json(relayed))
        assertEquals("relay", runBlocking { host.waitForRoute("c1", 5_000) }["route"])
        // New direct routes are tried in the background; their failure shows while the relay serves.
        assertEquals(first, host.start("c1", peers.token, peers.json(relayed.withDirect(listOf(peers.dead)))))
        eventually { (host.status("c1")!!["hops"] as Map<*, *>)["wifi"] == mapOf("mark" to "failed", "detail" to "no answer") }
        // The relay stays connected and in use while the new direct route fails.
        assertEquals(listOf("connected", "inUse", "relay1.fleet.example"), host.status("c1")!!.let { listOf(it["state"], it["relayRow"], it["relayNode"]) })
        host.suspend()
        assertNull(host.endpoint("c1"))
        // Suspending drops the endpoint, and the link settles to idle.
        eventually { host.status("c1")!!["state"] == "idle" }
        val back = host.foreground().getValue("c1")
        assertEquals("hello /v1/status", ask(back))
        assertEquals(listOf(first.body(), null, back.body()), named(LinkHost.ENDPOINT_EVENT).map { it["endpoint"] })
        listOf(true, false).forEach(host::pathChanged)
        // Two calls give two events, whose changed flags are expected to be false then true.
        assertEquals(listOf(false, true), named(LinkHost.NETWORK_EVENT).map { it["changed"] })
        host.background()
        // background and retryNow only have to complete without error here.
        host.retryNow("c1")
        host.stop("c1")
        // stop forgets the link, so status is null and waits report unknownLink.
        assertNull(host.status("c1"))
        assertEquals("E2E_UNKNOWN_LINK/unknownLink", coded { host.waitForRoute("c1", 100) })
    }

    @Test fun startRejectsBadPairingsAndWaitReportsTheProblem() {
        val json = peers.json(peers.e2e())
        assertEquals("E2E_INVALID_PAIRING/connectionId", coded { host.start("", peers.token, json) })
        // A token with a space is refused.
        assertEquals("E2E_INVALID_PAIRING/token", coded { host.start("c1", "to ken", json) })
        assertEquals("E2E_INVALID_PAIRING/e2e", coded { host.start("c1", peers.token, "{}") })
        assertEquals("E2E_STOPPED/updateRequired", coded { host.start("c1", peers.token, """{"descriptor":{"v":2}}""") })
        host.start("c1", peers.token, peers.json(peers.e2e(direct = listOf(peers.dead))))
        assertEquals("E2E_PROBLEM/wifiAndTailscaleOnly", coded { host.waitForRoute("c1", 5_000) })
        // Restarting c1 with a descriptor under a different key is refused as an invalid e2e.
        val other = peers.e2e().copy(descriptor = E2EDescriptor.of(P256KeyPair.generate().publicKey, null, emptyList()))
        assertEquals("E2E_INVALID_PAIRING/e2e", coded { host.start("c1", peers.token, peers.json(other)) })
    }
}
