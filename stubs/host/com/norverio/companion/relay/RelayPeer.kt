// Stands in for the relay server: TLS WebSocket /v1/phone, the phone's hello and admission, frames carried to the computer.
package com.norverio.companion.relay

import com.facebook.react.modules.network.OkHttpClientProvider
import com.norverio.companion.computer.ComputerPeer
import com.norverio.companion.core.e2e.E2EBytes
import com.norverio.companion.core.e2e.E2ECredentials
import com.norverio.companion.core.e2e.E2EDescriptor
import com.norverio.companion.core.e2e.E2ESession
import com.norverio.companion.core.e2e.Noise
import com.norverio.companion.core.e2e.RecordTransport
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * A relay node on 127.0.0.1, over TLS with its own test [certificate] for every allowed relay name
 * (`*.fleet.example`). Computers [attach] under their host id with their admission hash. A phone
 * opens WebSocket `/v1/phone` (subprotocol `omb-relay.v1`) and sends its hello
 * `{"t":"phone","v":1,"hid","adm"}`; the relay checks it and refuses with the relay close codes
 * (4400 bad hello, 4401 admission, 4404 host not here, 4408 no hello in time, 4429 busy, 4503
 * restarting with `{"retryInMs":N}`), or answers `{"t":"ready"}` and carries the binary frames to
 * and from that computer's session (transport byte 1). [client] reaches it under the relay names.
 */
class RelayPeer(
    private val helloTimeoutMs: Long = 5_000,
    private val maxPhones: Int = 64,
) {
    val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("*.fleet.example").build()

    private class Host(val computer: ComputerPeer, val admissionHash: String)

    private val hosts = ConcurrentHashMap<String, Host>()
    private val phones = AtomicInteger()
    @Volatile private var retryInMs: Long? = null
    private val server = MockWebServer()

    /** Serves phones that present an admission hashing to [admissionHash] for [hostId] to [computer]. */
    fun attach(hostId: ByteArray, admissionHash: String, computer: ComputerPeer) {
        hosts[E2EBytes.base64Url(hostId)] = Host(computer, admissionHash)
    }

    /** The computer under [hostId] leaves; its phones now get 4404. */
    fun detach(hostId: ByteArray) {
        hosts.remove(E2EBytes.base64Url(hostId))
    }

    /** While set, new phones are refused with 4503 and this hint; null admits them again. */
    fun restarting(retryInMs: Long?) {
        this.retryInMs = retryInMs
    }

    fun start(): RelayPeer {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/v1/phone") return MockResponse().setResponseCode(404)
                val asked = request.getHeader("Sec-WebSocket-Protocol")?.split(',')?.map { it.trim() }
                if (asked == null || PROTOCOL !in asked) return MockResponse().setResponseCode(400)
                return MockResponse().withWebSocketUpgrade(Phone()).setHeader("Sec-WebSocket-Protocol", PROTOCOL)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    val port: Int get() = server.port

    /**
     * [base] set to reach this relay under every allowed relay name: those names resolve to
     * 127.0.0.1, port 443 there goes to [port], and [certificate] is trusted.
     */
    fun client(base: OkHttpClient = OkHttpClient()): OkHttpClient = reach(base, port, certificate.certificate)

    /** Writes [certificate] to [file] and answers the settings that point another process at this relay. */
    fun settings(file: File): Map<String, String> {
        file.writeText(certificate.certificatePem())
        return mapOf(PORT_SETTING to port.toString(), CERTIFICATE_SETTING to file.absolutePath)
    }

    fun stop() = server.shutdown()

    /** One phone's socket: its hello, then the frames of its session with the computer. */
    private inner class Phone : WebSocketListener() {
        @Volatile private var session: E2ESession? = null
        private val counted = AtomicBoolean(false)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            counted.set(true)
            if (phones.incrementAndGet() > maxPhones) return refuse(webSocket, 4429, "busy")
            retryInMs?.let { return refuse(webSocket, 4503, """{"retryInMs":$it}""") }
            E2ESession.sharedScheduler.schedule(Runnable {
                if (session == null) refuse(webSocket, 4408, "no hello")
            }, helloTimeoutMs, TimeUnit.MILLISECONDS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (session != null) return refuse(webSocket, 4400, "text after ready")
            val hello = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            fun field(name: String) = (hello?.get(name) as? JsonPrimitive)?.content
            if (field("t") != "phone" || field("v") != "1") return refuse(webSocket, 4400, "bad hello")
            val host = field("hid")?.let { hosts[it] } ?: return refuse(webSocket, 4404, "host not on relay")
            val admission = field("adm")?.let { E2EBytes.fromBase64Url(it) }
            if (admission == null || E2ECredentials.admissionHash(admission) != host.admissionHash) {
                return refuse(webSocket, 4401, "admission")
            }
            session = host.computer.session(Transport(webSocket), Noise.TRANSPORT_RELAY)
            webSocket.send("""{"t":"ready"}""")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            session?.receive(bytes.toByteArray(), true) ?: refuse(webSocket, 4400, "frame before ready")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            session?.transportClosed(code, reason)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session?.transportClosed(1006, t.message)
            left()
        }

        private fun refuse(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        private fun left() {
            if (counted.compareAndSet(true, false)) phones.decrementAndGet()
        }
    }

    /** The computer's records, sent to the phone as binary messages. */
    private class Transport(private val socket: WebSocket) : RecordTransport {
        override val queuedBytes: Long get() = socket.queueSize()
        override fun send(message: ByteArray) {
            socket.send(message.toByteString())
        }
        override fun close(code: Int, reason: String?) {
            if (code == 1000 || code in 3000..4999) socket.close(code, reason) else socket.cancel()
        }
    }

    companion object {
        const val PROTOCOL = "omb-relay.v1"

        /** The system properties naming a relay stand-in: its port and its certificate's PEM file. */
        const val PORT_SETTING = "relay.port"
        const val CERTIFICATE_SETTING = "relay.certificate"

        /** When the settings name a relay, the app's shared OkHttp client reaches it under the relay names. */
        fun installFromSettings() {
            val port = System.getProperty(PORT_SETTING)?.toInt() ?: return
            val certificate = File(System.getProperty(CERTIFICATE_SETTING)).readText().decodeCertificatePem()
            OkHttpClientProvider.setOkHttpClientFactory { reach(OkHttpClientProvider.createClientBuilder().build(), port, certificate) }
        }

        /** [base] with the relay names resolving to 127.0.0.1, port 443 there going to [relayPort], and [certificate] trusted. */
        fun reach(base: OkHttpClient, relayPort: Int, certificate: X509Certificate): OkHttpClient {
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate).build()
            val loopback = InetAddress.getLoopbackAddress()
            return base.newBuilder()
                .dns(object : Dns {
                    override fun lookup(hostname: String) =
                        if (E2EDescriptor.isAllowedRelayNode(hostname)) listOf(loopback) else Dns.SYSTEM.lookup(hostname)
                })
                .socketFactory(object : SocketFactory() {
                    override fun createSocket(): Socket = object : Socket() {
                        override fun connect(endpoint: SocketAddress, timeout: Int) {
                            val at = endpoint as InetSocketAddress
                            val relay = at.port == 443 && at.address?.isLoopbackAddress == true
                            super.connect(if (relay) InetSocketAddress(loopback, relayPort) else at, timeout)
                        }
                    }
                    override fun createSocket(host: String, port: Int) = createSocket(InetAddress.getByName(host), port)
                    override fun createSocket(host: String, port: Int, local: InetAddress?, localPort: Int) =
                        createSocket(InetAddress.getByName(host), port)
                    override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
                    override fun createSocket(host: InetAddress, port: Int, local: InetAddress?, localPort: Int) = createSocket(host, port)
                })
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
                .build()
        }
    }
}
