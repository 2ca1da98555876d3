/*
 * Dials the Peers test computer directly and through a relay node with E2EDialer, and sends HTTP
 * over each session. It checks how each failed dial is classified as the E2EDialFailure carried by
 * E2EDialException, and how relay close codes and their JSON retry hints map to failures. The
 * E2EStream.get extension writes a raw HTTP/1.1 request, ends the write side and reads until end
 * of stream, so replies are checked end to end.
 */
package com.norverio.companion.core.e2e

import com.norverio.companion.core.e2e.E2EDialFailure.*
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class E2EDialerTest {
    private val peers = Peers()
    private val node = "relay1.fleet.example"

    /**
     * Stopping the peers after every test releases their servers, even when an assertion failed.
     */
    @After fun stop() = peers.stop()

    /**
     * Returns null when the dial succeeds and the classified failure when it throws
     * E2EDialException. Any other exception propagates and fails the test.
     */
    private suspend fun failure(dial: suspend () -> E2ESession): E2EDialFailure? =
        try {
            dial().let { null }
        } catch (e: E2EDialException) {
            e.failure
        }

    @Test fun dialsTheComputerDirectlyAndThroughTheRelay() = runBlocking {
        val direct = peers.dialer.direct(peers.computer.url, peers.key.publicKey, peers.psk, 5_000)
        val relayed = peers.dialer.relay(node, peers.hostId, peers.admission, peers.key.publicKey, peers.psk, 5_000)
        assertEquals("hello /direct", direct.openStream().get("/direct"))
        assertEquals("hello /relayed", relayed.openStream().get("/relayed"))
        // Each dial opened its own session at the computer.
        assertEquals(2, peers.computer.sessions.size)
    }

    @Test fun refusalsAndFailuresAreClassified() = runBlocking {
        val (key, psk) = peers.key.publicKey to peers.psk
        val dialer = peers.dialer
        // An unknown 16-byte host id is reported as RelayAbsent, and an all-zero admission as
        // RelayRefused with its close code.
        assertEquals(RelayAbsent, failure { dialer.relay(node, ByteArray(16), peers.admission, key, psk, 5_000) })
        assertEquals(RelayRefused(4401), failure { dialer.relay(node, peers.hostId, ByteArray(32), key, psk, 5_000) })
        // A name that only starts like the relay node is rejected as not a relay node.
        assertEquals(Unreachable("not a relay node"), failure { dialer.relay("relay1.fleet.example.org", peers.hostId, peers.admission, key, psk, 5_000) })
        peers.relay.restarting(300_000)
        // The relay is restarting for 300 000 ms, yet the reported retry hint is 120 000 ms.
        assertEquals(RelayBusy(120_000), failure { dialer.relay(node, peers.hostId, peers.admission, key, psk, 5_000) })
        peers.relay.restarting(null)
        // The computer can't open a first message sealed with another token's PSK.
        assertEquals(Rejected, failure { dialer.direct(peers.computer.url, key, ByteArray(32), 5_000) })
        // A 65-byte public key of zeros fails verification instead of being reported as a
        // rejection.
        assertEquals(VerificationFailed, failure { dialer.direct(peers.computer.url, ByteArray(65), psk, 5_000) })
        // This server accepts the connection but never answers, so only the dial's own timeout can
        // end it.
        val silent = MockWebServer().apply {
            enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            start(InetAddress.getLoopbackAddress(), 0)
        }
        val started = System.nanoTime()
        assertEquals(Unreachable("timed out"), failure { dialer.direct(silent.url("/v1/e2e"), key, psk, 300) })
        // With a 300 ms timeout, the dial has to give up well within three seconds.
        assertTrue(System.nanoTime() - started < 3_000_000_000L)
        silent.shutdown()
    }

    @Test fun closeCodesMapToFailures() {
        val codes = listOf(4408, 4404, 4429, 4000, 4001, 4002, 1006)
        assertEquals(
            listOf(RelayRefused(4408), RelayAbsent, RelayBusy(null), ProtocolError("closed 4000"), Rejected, HandshakeTimeout, Unreachable("closed 1006")),
            codes.map { E2EDialFailure.fromCloseCode(it, """{"retryInMs":5000}""") },
        )
        // Only a non-negative numeric retryInMs is kept. A negative number, a string, text that
        // isn't JSON, or no body at all gives no hint.
        val hints = listOf("""{"retryInMs":5000}""", """{"retryInMs":-1}""", """{"retryInMs":"soon"}""", "x", null)
        assertEquals(listOf(5_000L, null, null, null, null), hints.map { (E2EDialFailure.fromCloseCode(4503, it) as RelayBusy).retryAfterMs })
    }
}

/** Sends one HTTP GET on this stream and returns the response body. */
fun E2EStream.get(path: String): String {
    // Connection: close together with finish lets the computer close after replying, and that
    // close is what ends the read loop.
    val request = "GET $path HTTP/1.1\r\nHost: computer\r\nConnection: close\r\n\r\n".toByteArray()
    write(request, 0, request.size)
    finish()
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val n = read(buffer, 0, buffer.size)
        if (n < 0) break
        out.write(buffer, 0, n)
    }
    // Drops the status line and headers, leaving the body after the first blank line.
    return out.toString().substringAfter("\r\n\r\n")
}
