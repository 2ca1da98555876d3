/*
 * Tests HTTP carried over E2E streams, plus the socket wrappers that cap the size of a message,
 * against a loopback MockWebServer. One test dials a ComputerPeer over an OkHttp WebSocket, then
 * runs OkHttp over phone streams through StreamSocketFactory and E2EDns. Others check how E2EDns
 * names and resolves hosts, how StreamSocket connects, how MessageBudget and MessageCap fail on
 * cleartext and TLS, and how the RetryReadsOnce interceptor replays requests.
 */
package com.norverio.companion.core.e2e

import com.norverio.companion.computer.ComputerPeer
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import javax.net.SocketFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class HttpOverE2ETest {
    private val key = P256KeyPair.generate()
    private val psk = ByteArray(32) { 9 }
    /**
     * Bound to loopback on a free port; shut down after each test by stop.
     */
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
    /**
     * A 300,000-byte body, larger than the 262,144 bytes one MessageBudget take may hold, so every
     * cap test expects it to fail.
     */
    private val big = MockResponse().setBody("x".repeat(300_000))

    @After fun stop() = server.shutdown()

    private fun get(client: OkHttpClient) = client.newCall(Request.Builder().url(server.url("/")).build()).execute().body!!.string()

    /** The phone's end of a direct route: an E2ESession over an OkHttp WebSocket. */
    private fun dial(url: okhttp3.HttpUrl): E2ESession {
        // The listener callbacks block on get() until dial completes the future, so frames
        // arriving before the phone session exists wait for it.
        val session = CompletableFuture<E2ESession>()
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", "omb-e2e.v1").build()
        val socket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = session.get().receive(bytes.toByteArray(), true)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = session.get().transportClosed(code, reason)
            // A transport failure reaches the session as a close with code 1006 and the
            // throwable's message.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = session.get().transportClosed(1006, t.message)
        })
        val transport = object : RecordTransport {
            // The session reads its backlog from OkHttp's queueSize, the bytes enqueued on the
            // socket and not yet sent.
            override val queuedBytes: Long get() = socket.queueSize()
            override fun send(message: ByteArray) { socket.send(message.toByteString()) }
            override fun close(code: Int, reason: String?) { socket.close(code, reason) }
        }
        return E2ESession.phone(transport, Noise.TRANSPORT_DIRECT, key.publicKey, psk, "tests").also { session.complete(it) }
    }

    @Test fun okHttpSpeaksHttpToTheComputerOverOneStream() = runBlocking {
        // Expects peer "phone-1" with the same PSK; stopped in the finally block even when an
        // assertion fails.
        val computer = ComputerPeer(key, "phone-1", psk).start()
        try {
            val phone = dial(computer.url)
            withTimeout(5000) { phone.ready.await() }
            computer.http.enqueue(MockResponse().setBody("hello from the computer"))
            val host = "h-00ff.e2e.invalid"
            // Each socket OkHttp asks for is a new phone stream, E2EDns resolves only this host,
            // and NO_PROXY keeps a system proxy from being used.
            val client = OkHttpClient.Builder().socketFactory(StreamSocketFactory { phone.openStream() })
                .dns(E2EDns(host)).proxy(Proxy.NO_PROXY).build()
            val call = client.newCall(Request.Builder().url("http://$host:8810/v1/ping").post("ping".toRequestBody()).build())
            assertEquals("hello from the computer", call.execute().body!!.string())
            val recorded = computer.http.takeRequest()
            // The computer's HTTP server sees the request exactly as OkHttp wrote it, including
            // the port in Host and the POST body.
            assertEquals("POST /v1/ping HTTP/1.1", recorded.requestLine)
            assertEquals("$host:8810", recorded.getHeader("Host"))
            assertEquals("ping", recorded.body.readUtf8())
            assertEquals("phone-1", computer.sessions.single().peer)
        } finally {
            computer.stop()
        }
    }

    @Test fun dnsAndStreamSocketRules() {
        val dns = E2EDns("h-ab.e2e.invalid")
        assertEquals("192.0.2.1", dns.lookup("H-AB.e2e.invalid").single().hostAddress)
        assertThrows(UnknownHostException::class.java) { dns.lookup("example.com") }
        // With no relay id the host name uses the hex of the key's keyId; with one, it uses the
        // 16-byte relay id, here "01" sixteen times.
        val selfHosted = E2EDescriptor.of(key.publicKey, null, emptyList())
        assertEquals("h-${E2EBytes.hex(selfHosted.keyId)}.e2e.invalid", E2EDns.hostName(selfHosted))
        val relayed = E2EDescriptor.of(key.publicKey, ByteArray(16) { 1 }, listOf("relay1.fleet.example"))
        assertEquals("h-${"01".repeat(16)}.e2e.invalid", E2EDns.hostName(relayed))
        var asked = 0
        // The opener is given the connect timeout: connect without one passes 10,000 ms, and a
        // SessionClosed from the opener becomes the cause of a ConnectException.
        val socket = StreamSocket { asked = it; throw SessionClosed(1000) }
        val failure = assertThrows(ConnectException::class.java) { socket.connect(InetSocketAddress.createUnresolved("h", 1)) }
        assertEquals(10_000, asked)
        assertTrue(failure.cause is SessionClosed)
    }

    @Test fun messageCapFailsAMessageOverTheCap() {
        val client = MessageCap.client(OkHttpClient(), MessageBudget(), false)
        server.enqueue(MockResponse().setBody("x".repeat(200_000)))
        server.enqueue(big)
        // The 200,000-byte body fits under the cap; the next, at 300,000, fails with the cap
        // message.
        assertEquals(200_000, get(client).length)
        assertEquals("e2e: a message over the size cap", assertThrows(IOException::class.java) { get(client) }.message)
    }

    @Test fun budgetRulesAndClosingTheSocket() {
        // One take of 262,144 fills the budget and a further byte throws. delivered() frees it, so
        // the next full take succeeds.
        val budget = MessageBudget().apply { take(262_144) }
        assertThrows(IOException::class.java) { budget.take(1) }
        budget.delivered()
        budget.take(262_144)
        budget.delivered()
        server.enqueue(big)
        val socket = BudgetSocketFactory(SocketFactory.getDefault(), budget).createSocket(server.hostName, server.port)
        socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        // Reading the 300,000-byte response through the budgeted socket overflows the budget; the
        // read throws and the socket is left closed.
        assertThrows(IOException::class.java) { socket.getInputStream().readAllBytes() }
        assertTrue(socket.isClosed)
    }

    @Test fun messageCapCoversTls() {
        // A certificate naming the server host and localhost, used by the server and trusted by
        // the client, so the TLS handshake succeeds and only the cap can fail the call.
        val held = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
        val base = OkHttpClient.Builder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager).build()
        server.enqueue(big)
        val client = MessageCap.client(base, MessageBudget(), true)
        assertEquals("e2e: a message over the size cap", assertThrows(IOException::class.java) { get(client) }.message)
        val factory = BudgetSslSocketFactory(trusted.sslSocketFactory(), MessageBudget())
        // A host name is sent as SNI, while the IP literal leaves serverNames null.
        val names = listOf("localhost", "127.0.0.1").map { host ->
            (factory.createSocket(Socket(server.hostName, server.port), host, server.port, true) as SSLSocket).use { it.sslParameters.serverNames }
        }
        assertEquals(listOf(listOf(SNIHostName("localhost")), null), names)
        val cleartext = OkHttpClient.Builder().connectionSpecs(listOf(ConnectionSpec.CLEARTEXT)).build()
        // Given true and a client limited to cleartext, MessageCap returns the same client
        // instance unchanged.
        assertSame(cleartext, MessageCap.client(cleartext, MessageBudget(), true))
    }

    @Test fun retryReadsOnceReplaysOnlyReads() {
        // Queued in order: disconnect, "ok", disconnect, "replayed". The GET's dropped attempt is
        // replayed once and gets "ok".
        listOf(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), MockResponse().setBody("ok"),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), MockResponse().setBody("replayed")).forEach(server::enqueue)
        // OkHttp's own retry is off, so any replay can only come from RetryReadsOnce.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(false).addInterceptor(RetryReadsOnce).build()
        assertEquals("ok", get(client))
        // Evicting pooled connections makes the POST open a new connection, which meets the second
        // disconnect.
        client.connectionPool.evictAll()
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(server.url("/")).post("p".toRequestBody()).build()).execute() }
        // The POST is not replayed, so only three requests reach the server and "replayed" is
        // never served.
        assertEquals(3, server.requestCount)
    }
}
