package com.norverio.companion.core.e2e

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Opens E2E sessions over the supplied [OkHttpClient]. Every socket counts its delivered
 * messages against a [MessageBudget] (see [MessageCap]).
 */
class E2EDialer(
    private val client: OkHttpClient,
    private val app: String,
    private val timers: E2ESession.Timers = E2ESession.Timers(),
) {
    /**
     * Opens a WebSocket to [url] with [subprotocol], sends [relayHello] first when there is
     * one, then runs the Noise handshake against [remoteStatic] and [psk]. Fails with an
     * [E2EDialException] when nothing settles within [timeoutMs].
     */
    suspend fun dial(
        url: HttpUrl,
        subprotocol: String,
        transportByte: Byte,
        relayHello: String?,
        remoteStatic: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
        dnsClient: OkHttpClient = client,
    ): E2ESession {
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", subprotocol).build()
        // One budget counts every message delivered on the socket.
        val budget = MessageBudget()
        val guarded = MessageCap.client(dnsClient, budget, url.isHttps)
        var slot: Attempt? = null
        // The timeout covers the whole dial: socket open, relay admission and the Noise handshake
        // all count against timeoutMs.
        val session = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<E2ESession> { cont ->
                val attempt = Attempt(transportByte, relayHello, remoteStatic, psk, budget) { result ->
                    val failure = result.exceptionOrNull()
                    if (failure == null) {
                        val session = result.getOrThrow()
                        // Success is delivered even if the caller already gave up; the
                        // cancellation handler then shuts the new session down so it is not left
                        // open.
                        cont.resume(session) { session.shutdown() }
                    } else if (cont.isActive) {
                        cont.resumeWithException(failure)
                    }
                }
                // Kept outside the coroutine so a timed-out attempt can still be reached and
                // abandoned after withTimeoutOrNull returns null.
                slot = attempt
                // Registered before the socket opens, so a cancellation during the open still
                // abandons the attempt.
                cont.invokeOnCancellation { attempt.abandon() }
                // Callbacks can fire before this assignment lands; onOpen sets socket too, so
                // abandon can find it either way.
                attempt.socket = guarded.newWebSocket(request, attempt)
            }
        }
        if (session == null) {
            // Tear down whatever the timed-out attempt still holds open.
            slot?.abandon()
            throw E2EDialException(E2EDialFailure.Unreachable("timed out"))
        }
        return session
    }

    /** Dial a host directly with [DIRECT_PROTOCOL]. */
    suspend fun direct(
        url: HttpUrl,
        remoteStatic: ByteArray,
        psk: ByteArray,
        timeoutMs: Long = DIRECT_TIMEOUT_MS,
        dnsClient: OkHttpClient = client,
    ): E2ESession = dial(url, DIRECT_PROTOCOL, Noise.TRANSPORT_DIRECT, null, remoteStatic, psk, timeoutMs, dnsClient)

    /**
     * Dial through a relay [node]. A node that is not an allowed relay is refused before a
     * socket opens.
     */
    suspend fun relay(
        node: String,
        hostId: ByteArray,
        admission: ByteArray,
        remoteStatic: ByteArray,
        psk: ByteArray,
        timeoutMs: Long = RELAY_TIMEOUT_MS,
    ): E2ESession {
        // The relay check runs before any URL is built or socket opened.
        if (!E2EDescriptor.isAllowedRelayNode(node)) {
            throw E2EDialException(E2EDialFailure.Unreachable("not a relay node"))
        }
        val url = HttpUrl.Builder()
            .apply {
                scheme("https")
                host(node)
                encodedPath("/v1/phone")
            }.build()
        return dial(url, RELAY_PROTOCOL, Noise.TRANSPORT_RELAY, relayHello(hostId, admission), remoteStatic, psk, timeoutMs)
    }

    /**
     * One WebSocket negotiation. It settles the caller exactly once: with the live session
     * after Noise completes, or with a typed failure when anything before that goes wrong.
     */
    inner class Attempt(
        private val transportByte: Byte,
        private val relayHello: String?,
        private val remoteStatic: ByteArray,
        private val psk: ByteArray,
        private val budget: MessageBudget,
        private val settle: (Result<E2ESession>) -> Unit,
    ) : WebSocketListener() {
        /**
         * Guards finish so settle runs at most once; later closes or failures after a result are
         * ignored.
         */
        private val settled = AtomicBoolean(false)

        @Volatile private var session: E2ESession? = null
        @Volatile private var closeReason: String? = null
        @Volatile private var abandoned = false

        /** Set by the dialler so an abandoned attempt can cancel its call. */
        @Volatile var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Every callback that delivers something counts against the budget, the open included.
            budget.delivered()
            socket = webSocket
            val hello = relayHello
            if (hello == null) {
                // Without a relay hello the Noise handshake starts at once.
                start(webSocket)
            } else {
                webSocket.send(hello)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            budget.delivered()
            val session = session
            when {
                session != null -> session.receive(text.toByteArray(Charsets.UTF_8), false)
                // A ready message counts only when a relay hello was sent; on a direct dial any
                // text before the session exists is refused.
                relayHello != null && isRelayReady(text) -> start(webSocket)
                else -> {
                    webSocket.cancel()
                    // Text that is neither session data nor relay readiness ends the attempt with
                    // 4400.
                    fail(E2EDialFailure.RelayRefused(4400))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            budget.delivered()
            val session = session
            if (session == null) {
                // Binary data before the session exists is refused.
                webSocket.cancel()
                fail(E2EDialFailure.RelayRefused(4400))
                return
            }
            session.receive(bytes.toByteArray(), true)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val status = response?.code
            // The HTTP status is preferred when the upgrade response exists; otherwise the
            // exception message, or its class name when there is none.
            val detail = if (status != null) "HTTP $status" else (t.message ?: t.javaClass.simpleName)
            val live = session
            if (live != null) {
                // Once the session is live, a transport failure reaches it as an abnormal close,
                // not as a dial failure.
                live.transportClosed(CLOSE_ABNORMAL)
            } else {
                fail(E2EDialFailure.Unreachable(detail))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Kept so a SessionClosed seen later in onStartSettled can report the peer's reason.
            closeReason = reason
            closed(code, reason)
            // Echoes the peer's code only when it may legally be sent; otherwise the socket is
            // cancelled.
            if (sendable(code)) webSocket.close(code, null) else webSocket.cancel()
        }

        /**
         * closed can run from both onClosing and onClosed; before a session exists the second call
         * is absorbed by the settled guard.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(code, reason)

        private fun closed(code: Int, reason: String) {
            val live = session
            if (live == null) fail(E2EDialFailure.fromCloseCode(code, reason)) else live.transportClosed(code, reason)
        }

        private fun start(webSocket: WebSocket) {
            // A relay ready that arrives after abandon must not start a handshake.
            if (abandoned) {
                webSocket.cancel()
                return
            }
            val built = try {
                E2ESession.phone(
                    WebSocketTransport(webSocket),
                    transportByte,
                    remoteStatic,
                    psk,
                    app,
                    timers,
                )
            } catch (e: NoiseError) {
                webSocket.cancel()
                fail(E2EDialFailure.VerificationFailed)
                return
            }
            // Set before the handshake finishes so incoming handshake frames are routed to the
            // session.
            session = built
            built.ready.invokeOnCompletion { error -> onStartSettled(built, error) }
        }

        fun onStartSettled(
            value: E2ESession,
            error: Throwable?,
        ) {
            when {
                error == null -> finish(Result.success(value))
                error is NoiseError -> fail(E2EDialFailure.VerificationFailed)
                // closeReason is null when no close frame was seen.
                error is SessionClosed -> fail(E2EDialFailure.fromCloseCode(error.code, closeReason))
                else -> fail(E2EDialFailure.Unreachable(error.message ?: "closed"))
            }
        }

        private fun fail(failure: E2EDialFailure) = finish(Result.failure(E2EDialException(failure)))

        private fun finish(result: Result<E2ESession>) {
            if (settled.compareAndSet(false, true)) settle(result)
        }

        /** Tear down an attempt whose caller gave up. */
        fun abandon() {
            abandoned = true
            val live = session
            // With no live session, only the socket is cancelled; nothing happens if neither is
            // known yet.
            if (live != null) live.close(E2ESession.CLOSE_NORMAL) else socket?.cancel()
        }
    }

    /** The real WebSocket behind the transport the [E2ESession] drives. */
    class WebSocketTransport(private val socket: WebSocket) : RecordTransport {
        override fun send(message: ByteArray) {
            // Binary frame (opcode 2) — the WebSocket must carry octets.
            socket.send(message.toByteString())
        }

        override val queuedBytes: Long
            get() = socket.queueSize()

        override fun close(code: Int, reason: String?) {
            if (sendable(code)) socket.close(code, reason) // RFC 6455: never send a reserved code
            else socket.cancel()
        }
    }

    companion object {
        const val DIRECT_PROTOCOL = "omb-e2e.v1"
        const val RELAY_PROTOCOL = "omb-relay.v1"

        /**
         * The relay gets twice the direct budget: 10,000 ms against 5,000 ms.
         */
        const val DIRECT_TIMEOUT_MS = 5_000L
        const val RELAY_TIMEOUT_MS = 10_000L

        /**
         * Reserved by RFC 6455 for local reporting only; sendable rejects it, so it is never put
         * in a close frame.
         */
        private const val CLOSE_ABNORMAL = 1006

        /** The relay's phone admission message, sent before the Noise handshake. */
        fun relayHello(
            hostId: ByteArray,
            admission: ByteArray,
        ): String =
            JsonObject(
                linkedMapOf(
                    "t" to JsonPrimitive("phone"),
                    "v" to JsonPrimitive(1),
                    "hid" to JsonPrimitive(E2EBytes.base64Url(hostId)),
                    "adm" to JsonPrimitive(E2EBytes.base64Url(admission)),
                ),
            ).toString()

        /** True for a JSON object whose `t` is the string `ready`; anything else is not. */
        fun isRelayReady(text: String): Boolean =
            runCatching {
                // A non-object, a missing `t` or a non-scalar fails the cast and yields false
                // through runCatching.
                val type = (Json.parseToJsonElement(text) as JsonObject)["t"] as JsonPrimitive
                type.isString && type.content == "ready"
            }.getOrDefault(false)

        /** Close codes that may be sent in a close frame. */
        internal fun sendable(code: Int): Boolean = code == 1000 || code == 1001 || code in 3000..4999
    }
}
