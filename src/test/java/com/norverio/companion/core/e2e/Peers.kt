package com.norverio.companion.core.e2e

import com.norverio.companion.computer.ComputerPeer
import com.norverio.companion.core.CompanionEndpoint
import com.norverio.companion.core.CompanionEndpointKind
import com.norverio.companion.relay.RelayPeer
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue

/** A computer and a relay node serving it on 127.0.0.1, and a dialer that reaches both. */
class Peers(val token: String = "token-1") {
    val key = P256KeyPair.generate()
    /**
     * Fixed 16-byte host id, used both in attach on the relay and in descriptors that e2e builds
     * with relay nodes.
     */
    val hostId = ByteArray(16) { 7 }
    val admission = E2ECredentials.admission(token, hostId)
    val psk = E2ECredentials.psk(token, key.publicKey)
    val computer = ComputerPeer(key, "phone", psk).start().apply {
        http.dispatcher = object : Dispatcher() {
            // Every request gets "hello " plus its path, so a test can tell from the body which
            // request reached the computer.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("hello ${request.path}")
        }
    }
    val relay = RelayPeer().start().apply { attach(hostId, E2ECredentials.admissionHash(admission), computer) }
    val dialer = E2EDialer(relay.client(), "tests")
    val lan = endpoint(computer.url.port)

    /** An endpoint on 127.0.0.1 where nothing listens. */
    val dead = endpoint(1)

    /**
     * The !! fails the test at once if create returns null for the URL.
     */
    fun endpoint(port: Int) = CompanionEndpoint.create("http://127.0.0.1:$port", CompanionEndpointKind.LAN, 0)!!

    /**
     * The host id goes into the descriptor only when relay nodes are given, so the default call
     * gives a direct LAN route and no relay.
     */
    fun e2e(relayNodes: List<String> = emptyList(), direct: List<CompanionEndpoint> = listOf(lan)) = ConnectionE2E(
        E2EDescriptor.of(key.publicKey, hostId.takeIf { relayNodes.isNotEmpty() }, relayNodes),
        ConnectionE2E.PinSource.QR,
        direct,
    )

    fun json(e2e: ConnectionE2E) = Json.encodeToString(ConnectionE2E.serializer(), e2e)

    fun stop() {
        relay.stop()
        computer.stop()
    }
}

/** Waits up to 10 s for [check] to hold. */
fun eventually(check: () -> Boolean) {
    // Ten seconds in nanoseconds; the final assertTrue runs check once more, so a success on the
    // last pass still counts.
    val until = System.nanoTime() + 10_000_000_000L
    while (!check() && System.nanoTime() < until) Thread.sleep(10)
    assertTrue(check())
}
