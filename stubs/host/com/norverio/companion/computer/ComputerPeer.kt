// Stands in for the desktop companion (the computer): WebSocket /v1/e2e, Noise responder, Yamux server, HTTP on each stream.
package com.norverio.companion.computer

import com.norverio.companion.core.e2e.E2ESession
import com.norverio.companion.core.e2e.E2EStream
import com.norverio.companion.core.e2e.Noise
import com.norverio.companion.core.e2e.P256KeyPair
import com.norverio.companion.core.e2e.RecordTransport
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The computer end of the E2E link, built from this tree's own [E2ESession.computer]. It serves
 * WebSocket `/v1/e2e` on 127.0.0.1 (subprotocol `omb-e2e.v1`, transport byte 2), admits phones whose
 * PSK is among [candidates], and carries every stream the phone opens to its local HTTP service
 * [http], a [MockWebServer] the caller fills with responses or a dispatcher.
 */
class ComputerPeer(
    val staticKey: P256KeyPair,
    private val candidates: () -> List<Pair<String, ByteArray>>,
    private val timers: E2ESession.Timers = E2ESession.Timers(),
) {
    constructor(staticKey: P256KeyPair, phoneId: String, psk: ByteArray) : this(staticKey, { listOf(phoneId to psk) })

    /** The computer's local HTTP service; each E2E stream becomes one TCP connection to it. */
    val http = MockWebServer()

    /** Every session a phone has started here, oldest first. */
    val sessions = CopyOnWriteArrayList<E2ESession>()

    private val server = MockWebServer()
    private val pipes = AtomicInteger()

    /** Starts the WebSocket endpoint and the HTTP service on 127.0.0.1. */
    fun start(): ComputerPeer {
        http.start(java.net.InetAddress.getLoopbackAddress(), 0)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/v1/e2e") return MockResponse().setResponseCode(404)
                val asked = request.getHeader("Sec-WebSocket-Protocol")?.split(',')?.map { it.trim() }
                if (asked != null && PROTOCOL !in asked) return MockResponse().setResponseCode(400)
                val upgrade = MockResponse().withWebSocketUpgrade(webSocket(Noise.TRANSPORT_DIRECT))
                return if (asked == null) upgrade else upgrade.setHeader("Sec-WebSocket-Protocol", PROTOCOL)
            }
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** `http://127.0.0.1:<port>/v1/e2e`, the direct route's URL. */
    val url: HttpUrl get() = server.url("/v1/e2e")

    /** Runs one computer session over [transport], e.g. frames a relay carries. */
    fun session(transport: RecordTransport, transportByte: Byte): E2ESession =
        E2ESession.computer(transport, transportByte, staticKey, candidates, ::pipe, timers).also { sessions.add(it) }

    /** A listener that runs one computer session over the WebSocket it is attached to. */
    fun webSocket(transportByte: Byte): WebSocketListener = object : WebSocketListener() {
        @Volatile private var session: E2ESession? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            session = session(WebSocketTransport(webSocket), transportByte)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            session?.receive(bytes.toByteArray(), true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            session?.receive(text.toByteArray(), false)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            session?.transportClosed(code, reason)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session?.transportClosed(1006, t.message)
        }
    }

    /** Closes every session normally and stops both servers. */
    fun stop() {
        sessions.forEach { it.shutdown() }
        server.shutdown()
        http.shutdown()
    }

    /** Accepts a stream the phone opened and copies bytes both ways between it and [http]. */
    private fun pipe(stream: E2EStream) {
        stream.accept()
        val socket = try {
            Socket(java.net.InetAddress.getLoopbackAddress(), http.port)
        } catch (e: IOException) {
            stream.reset()
            return
        }
        val done = AtomicInteger(2)
        fun copy(name: String, body: () -> Unit) = Thread({
            try {
                body()
                if (done.decrementAndGet() == 0) {
                    stream.close()
                    socket.close()
                }
            } catch (e: IOException) {
                stream.reset()
                socket.close()
            }
        }, "computer-pipe-${pipes.incrementAndGet()}-$name").apply { isDaemon = true }.start()
        copy("in") {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = stream.read(buffer, 0, buffer.size)
                if (n < 0) break
                socket.getOutputStream().write(buffer, 0, n)
            }
            socket.shutdownOutput()
        }
        copy("out") {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = socket.getInputStream().read(buffer)
                if (n < 0) break
                stream.write(buffer, 0, n)
            }
            stream.finish()
        }
    }

    /** Records as binary WebSocket messages. */
    private class WebSocketTransport(private val socket: WebSocket) : RecordTransport {
        override val queuedBytes: Long get() = socket.queueSize()
        override fun send(message: ByteArray) {
            socket.send(message.toByteString())
        }
        override fun close(code: Int, reason: String?) {
            socket.close(code, reason)
        }
    }

    companion object {
        const val PROTOCOL = "omb-e2e.v1"
    }
}
