package com.norverio.companion.core.e2e

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One end-to-end session over a [RecordTransport]: runs the Noise handshake,
 * then carries Yamux frames inside Noise records.
 *
 * Threading: all state is guarded by one reentrant lock. Listener callbacks
 * are queued on [post] and run only after the outermost lock is released,
 * in the order they were queued, so a listener may call back into the session.
 */
class E2ESession private constructor(
    val role: MuxRole,
    private val transport: RecordTransport,
    private val timers: Timers,
    private val scheduler: ScheduledExecutorService,
) {
    /** Keep-alive interval, pong timeout and handshake deadline, in milliseconds. */
    data class Timers(
        val pingIntervalMs: Long = Yamux.PING_INTERVAL_MS,
        val pingTimeoutMs: Long = Yamux.PING_TIMEOUT_MS,
        val handshakeDeadlineMs: Long = Noise.HANDSHAKE_DEADLINE_MS,
    )

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val post = mutableListOf<() -> Unit>()

    enum class State { HANDSHAKE, OPEN, CLOSED }

    /**
     * Volatile so isOpen and the probe loop can read it without the lock.
     */
    @Volatile
    var state: State = State.HANDSHAKE
        private set

    /** Handler for the single record expected during the handshake. */
    private var accept: ((ByteArray) -> Unit)? = null
    private var mux: Mux? = null
    private var keys: SessionKeys? = null
    private val streams = HashMap<Long, E2EStream>()

    /** The peer's id, once the computer side has accepted it. */
    var peer: String? = null
        private set

    /** Why the handshake failed, if it did. */
    private var handshakeFailure: Throwable? = null
    private var deadline: ScheduledFuture<*>? = null
    private var pingTimer: ScheduledFuture<*>? = null
    private var pongTimer: ScheduledFuture<*>? = null

    /** Value of the keep-alive ping still waiting for its pong. */
    private var keepalivePing: Long? = null

    /** Random start for the 32-bit ping values. */
    private var pingCounter = SecureRandom().nextInt().toLong() and 0xFFFFFFFFL

    /** Pending probe pings by value. */
    private val pings = HashMap<Long, CompletableDeferred<Unit>>()

    private var draining = false

    @Volatile
    var closeCode: Int? = null
        private set

    /** The reason given by the transport when it closed, if any. */
    @Volatile
    var closeReason: String? = null
        private set

    private val closeListeners = mutableListOf<(Int) -> Unit>()

    /** Notified once when the peer sends a normal GoAway. */
    private val goAwayListeners = mutableListOf<() -> Unit>()

    /** Notified once when the computer removes this phone. */
    private val removedListeners = mutableListOf<() -> Unit>()

    @Volatile
    var removedByComputer = false
        private set

    val ready = CompletableDeferred<Unit>()
    val closed = CompletableDeferred<Int>()

    val activeStreams: Int
        get() = locked { streams.size }

    var handshakeHash: ByteArray? = null
        private set

    val acceptsStreams: Boolean
        get() = locked {
            // No new streams are offered once the next id would pass Int.MAX_VALUE, or once either
            // side has sent GoAway.
            state == State.OPEN && mux?.let { !it.localGoneAway && !it.peerGoneAway && it.nextStreamId <= Yamux.MAX_STREAM_ID } == true
        }

    val isOpen: Boolean
        get() = state == State.OPEN

    /** True while more than [SEND_BUFFER_HIGH] bytes are queued on the transport. */
    internal val congested: Boolean
        get() = transport.queuedBytes > SEND_BUFFER_HIGH

    internal val muxOrNull: Mux? get() = mux

    /** Receives streams opened by the peer; without it they are reset. */
    private var onStream: ((E2EStream) -> Unit)? = null

    /** When the last frame arrived. */
    @Volatile
    private var lastInboundMs: Long = Long.MIN_VALUE

    /** When the last non-empty data frame arrived. */
    @Volatile
    internal var lastDataMs: Long = Long.MIN_VALUE

    /** Closes with [CLOSE_DEADLINE] if the handshake is not done in time. */
    private fun armDeadline() {
        deadline = scheduler.schedule(Runnable { close(CLOSE_DEADLINE) }, timers.handshakeDeadlineMs, TimeUnit.MILLISECONDS)
    }

    /** Registers a listener for the close code; called at once if already closed. */
    fun addCloseListener(listener: (Int) -> Unit) {
        // The state check and the add happen under one lock, so a listener is either queued or
        // given the final code, never missed.
        val code = locked {
            if (state != State.CLOSED) {
                closeListeners.add(listener)
                null
            } else {
                closeCode
            }
        }
        // Called outside the lock.
        if (code != null) listener(code)
    }

    fun addGoAwayListener(listener: () -> Unit): Unit = locked { goAwayListeners.add(listener) }

    fun addRemovedListener(listener: () -> Unit): Unit = locked { removedListeners.add(listener) }

    /**
     * Must be called with the lock held, like any Condition wait.
     */
    internal fun awaitChange(nanos: Long): Long = changed.awaitNanos(nanos)

    internal fun awaitChange() {
        changed.await()
    }

    internal fun signal() {
        changed.signalAll()
    }

    /** Opens a new stream; throws [SessionClosed] unless the session is open. */
    fun openStream(): E2EStream = locked {
        val recent = mux
        // During the handshake closeCode is still null, so the thrown code is CLOSE_NORMAL.
        if (state != State.OPEN || recent == null) throw SessionClosed(closeCode ?: CLOSE_NORMAL)
        val streamId = try {
            recent.open()
        } catch (err: YamuxError) {
            throw IOException("can't open a stream: ${err.reason}")
        }
        val stream = E2EStream(this, streamId)
        streams[streamId] = stream
        stream
    }

    /**
     * Pings the peer and waits for an answer: true once the pong or any other
     * frame arrives, false on timeout or close. While the link is busy (bytes
     * still queued, or data received within [BUSY_WINDOW_MS]) the longer of
     * [timeoutMs] and [busyTimeoutMs] applies.
     */
    suspend fun probe(timeoutMs: Long, busyTimeoutMs: Long = timeoutMs): Boolean {
        val since = monotonicMs()
        // Measured before the ping is sent, so the ping itself never makes the link look busy.
        val busy = transport.queuedBytes > 0 ||
            (lastDataMs != Long.MIN_VALUE && since - lastDataMs < BUSY_WINDOW_MS)
        val pong = locked {
            val recent = mux
            if (state == State.OPEN && recent != null) {
                val value = nextPingValue()
                val answer = CompletableDeferred<Unit>()
                pings[value] = answer
                recent.ping(value)
                answer
            } else {
                null
            }
        } ?: return false
        val budget = if (busy) maxOf(timeoutMs, busyTimeoutMs) else timeoutMs
        val answered = withTimeoutOrNull(budget) {
            // Any frame that arrives after the ping counts as an answer. A frame in the same
            // millisecond as the start does not count.
            while (!pong.isCompleted && lastInboundMs <= since) {
                if (state == State.CLOSED) return@withTimeoutOrNull false
                delay(PROBE_POLL_MS)
            }
            state != State.CLOSED
        }
        val success = answered ?: false
        // Drops the pending entry by identity, so a late pong completes nothing. The ping value is
        // not kept here.
        if (!success) locked { pings.entries.removeAll { it.value === pong } }
        return success
    }

    /** Entry point for records from the transport. */
    fun receive(message: ByteArray, binary: Boolean) = locked {
        when (state) {
            State.CLOSED -> Unit
            State.HANDSHAKE -> {
                val handler = accept
                // Cleared before the call, so only the first handshake record is handled. Any
                // later record in this state finds no handler and closes the session.
                accept = null
                // A text record, or no handler: the computer closes with CLOSE_REJECTED and the
                // phone with CLOSE_PROTOCOL.
                if (binary && handler != null) handler(message)
                else close(if (role == MuxRole.COMPUTER) CLOSE_REJECTED else CLOSE_PROTOCOL)
            }
            State.OPEN -> receiveRecord(message, binary)
        }
    }

    /** Decrypts one Noise record and hands the Yamux frame inside to the mux. */
    private fun receiveRecord(message: ByteArray, binary: Boolean) {
        if (!binary) {
            close(CLOSE_PROTOCOL)
            return
        }
        val opened = try {
            keys!!.receive.open(message)
        } catch (err: NoiseError) {
            // A record that fails to open is a protocol violation.
            close(CLOSE_PROTOCOL)
            return
        }
        try {
            val frame = Yamux.decode(opened)
            lastInboundMs = monotonicMs()
            // Only data frames with a payload count for the busy window. Pings and window updates
            // don't.
            if (frame.type == Yamux.TYPE_DATA && frame.length > 0L) lastDataMs = lastInboundMs
            mux!!.receive(frame)
        } catch (err: YamuxError) {
            // The mux is told while the session is still OPEN. After close, sendFrame drops every
            // frame.
            mux?.protocolError()
            close(CLOSE_PROTOCOL)
        }
    }

    /** Mux events, called with the session lock held. */
    internal inner class Events : MuxEvents {
        // Listener calls go through the outbox so they run after the lock is released.

        override fun send(frame: Yamux.Frame) = sendFrame(frame)

        override fun opened(streamId: Long) {
            val stream = E2EStream(this@E2ESession, streamId)
            streams[streamId] = stream
            val target = onStream
            // With no onStream handler, a peer-opened stream is reset at once.
            if (target == null) mux?.reset(streamId)
            else post.add { target(stream) }
        }

        override fun data(streamId: Long, data: ByteArray) {
            streams[streamId]?.deliver(data)
            changed.signalAll()
        }

        override fun ended(streamId: Long) {
            streams[streamId]?.remoteEnded()
            changed.signalAll()
        }

        override fun reset(streamId: Long) {
            streams.remove(streamId)?.remoteReset()
            changed.signalAll()
            closeIfDrained()
        }

        override fun writable(streamId: Long) {
            changed.signalAll()
        }

        override fun pong(value: Long) {
            // Only the keep-alive pong cancels the timeout. Probe waiters are completed from the
            // outbox.
            if (keepalivePing == value) {
                keepalivePing = null
                pongTimer?.cancel(false)
                pongTimer = null
            }
            pings.remove(value)?.let { post.add { it.complete(Unit) } }
        }

        override fun goAway(code: Long) {
            when {
                // GoAway code 3 tells the phone it was removed by the computer.
                code == Yamux.GO_AWAY_REMOVED && role == MuxRole.PHONE -> {
                    // A repeated GoAway 3 is ignored, so removed listeners fire at most once.
                    if (removedByComputer) return
                    removedByComputer = true
                    val listeners = removedListeners.toList()
                    removedListeners.clear()
                    // A removed phone gets no GoAway notice.
                    goAwayListeners.clear()
                    post.add { runListeners(listeners) }
                }
                // Any other non-zero code is a protocol error. This includes code 3 arriving at
                // the computer side.
                code != Yamux.GO_AWAY_NORMAL -> close(CLOSE_PROTOCOL)
                else -> {
                    val listeners = goAwayListeners.toList()
                    goAwayListeners.clear()
                    post.add { runListeners(listeners) }
                }
            }
        }

        /** Runs each listener in turn; a failing listener doesn't stop the others. */
        fun runListeners(listeners: List<() -> Unit>) {
            for (listener in listeners) {
                try {
                    listener()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /** Seals one Yamux frame into a Noise record and sends it. */
    private fun sendFrame(frame: Yamux.Frame) {
        val current = keys
        // Frames are dropped silently outside the open state.
        if (state != State.OPEN || current == null) return
        val record = try {
            current.send.seal(Yamux.encode(frame))
        } catch (err: NoiseError) {
            // If a record can't be sealed, the session closes with the normal code.
            close(CLOSE_NORMAL)
            return
        }
        transport.send(record)
        // Close cleanly before the send nonce runs out.
        if (current.send.nonce >= 4_294_966_272L) {
            post.add { close(CLOSE_NORMAL) }
        }
    }

    /** Called when the transport has closed. */
    fun transportClosed(code: Int, reason: String? = null) = locked {
        // end ignores repeats, so only the first close keeps its reason.
        if (state != State.CLOSED) closeReason = reason
        end(code)
    }

    /** Sends a normal GoAway if open, then closes with [CLOSE_NORMAL]. */
    fun shutdown() = locked {
        if (state == State.OPEN) mux?.goAway(Yamux.GO_AWAY_NORMAL)
        close(CLOSE_NORMAL)
    }

    /**
     * Sends a GoAway and closes once no streams are left, or calls [shutdown]
     * after [graceMs] at the latest.
     */
    fun drain(graceMs: Long) {
        val armed = locked {
            // Drain arms only once. A second call schedules no extra shutdown.
            if (state != State.OPEN || draining) return@locked false
            draining = true
            mux?.goAway(Yamux.GO_AWAY_NORMAL)
            closeIfDrained()
            true
        }
        // The timer fires even if the session has closed meanwhile. shutdown is then harmless,
        // since close and end ignore a closed session.
        if (armed) scheduler.schedule(Runnable { shutdown() }, graceMs, TimeUnit.MILLISECONDS)
    }

    /** Tells the peer it was removed (GoAway code 3) and closes with [CLOSE_REJECTED]. */
    internal fun remove() = locked {
        if (state == State.OPEN) mux?.goAway(Yamux.GO_AWAY_REMOVED)
        close(CLOSE_REJECTED)
    }

    /** Sends a keep-alive ping; closes with [CLOSE_GOING_AWAY] if no pong comes in time. */
    private fun keepalive() = locked {
        val recent = mux ?: return@locked
        // At most one keep-alive ping is outstanding. Ticks that arrive while a pong is awaited do
        // nothing, and the pong timer decides.
        if (state != State.OPEN || keepalivePing != null) return@locked
        val value = nextPingValue()
        keepalivePing = value
        recent.ping(value)
        pongTimer = scheduler.schedule(
            Runnable { close(CLOSE_GOING_AWAY) },
            timers.pingTimeoutMs,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun nextPingValue(): Long {
        // Wraps within 32 bits, e.g. 0xFFFFFFFF + 1 becomes 0.
        pingCounter = (pingCounter + 1L) and 0xFFFFFFFFL
        return pingCounter
    }

    /** Switches to the open state once the handshake has produced keys. */
    private fun start(keys: SessionKeys) {
        // Keys are stored before the state turns OPEN, because sendFrame needs both. The mux is
        // created only after that, so any frame it sends at once can be sealed.
        deadline?.cancel(false)
        this.keys = keys
        handshakeHash = keys.handshakeHash
        state = State.OPEN
        mux = Mux(role, Events())
        // The first ping goes out one full interval after opening, 20 s with the default timers.
        pingTimer = scheduler.scheduleWithFixedDelay(
            { keepalive() },
            timers.pingIntervalMs,
            timers.pingIntervalMs,
            TimeUnit.MILLISECONDS,
        )
        // Completed from the outbox, after the lock is released.
        post.add { ready.complete(Unit) }
    }

    /** Closes the transport with [code] and ends the session. */
    fun close(code: Int, reason: String? = null) {
        locked {
            if (state != State.CLOSED) {
                // The transport is closed before end, so no record is sent after the session
                // counts as closed.
                transport.close(code, reason)
                end(code)
            }
        }
    }

    /** Marks the session closed, resets all streams and notifies waiters and listeners. */
    internal fun end(code: Int) {
        if (state == State.CLOSED) return
        // ready is failed only when closing during the handshake. Once open, it has already
        // completed.
        val wasHandshake = state == State.HANDSHAKE
        state = State.CLOSED
        closeCode = code
        accept = null
        for (future in listOfNotNull(deadline, pingTimer, pongTimer)) {
            future.cancel(false)
        }
        mux?.closeAll()
        // Iterates a copy, so the map can change while streams are reset.
        for (stream in streams.values.toList()) {
            stream.remoteReset()
        }
        streams.clear()
        changed.signalAll()
        // A recorded handshake error wins over the generic SessionClosed.
        val failure = handshakeFailure ?: SessionClosed(code)
        val waiting = pings.values.toList()
        pings.clear()
        val listeners = closeListeners.toList()
        closeListeners.clear()
        goAwayListeners.clear()
        removedListeners.clear()
        post.add {
            // Waiters resume only after the lock is released.
            if (wasHandshake) ready.completeExceptionally(failure)
            for (pong in waiting) pong.cancel()
            closed.complete(code)
            for (listener in listeners) {
                try {
                    listener(code)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /** While draining, closes once no streams are left. */
    private fun closeIfDrained() {
        // Posted, because this runs from mux callbacks and stream cleanup while the lock is held.
        if (draining && state == State.OPEN && streams.isEmpty()) post.add { close(CLOSE_NORMAL) }
    }

    internal fun forget(streamId: Long) {
        // Only removing a stream that was still registered can trigger the drain close.
        if (streams.remove(streamId) != null) closeIfDrained()
    }

    /** Runs [block] under the lock; the outermost call then runs the queued callbacks outside it. */
    internal fun <T> locked(block: () -> T): T {
        lock.lock()
        var tasks = emptyList<() -> Unit>()
        val result = try {
            val value = block()
            // Only the outermost call drains the outbox. A nested call leaves its callbacks
            // queued, so no listener ever runs while this thread still holds the lock.
            if (lock.holdCount == 1 && post.isNotEmpty()) {
                tasks = post.toList()
                post.clear()
            }
            value
        } finally {
            lock.unlock()
        }
        // Tasks run after unlock in queue order. A task that re-enters the session, such as close,
        // takes the lock again and drains whatever it queues itself.
        tasks.forEach { it() }
        return result
    }

    companion object {
        const val CLOSE_NORMAL = 1000
        const val CLOSE_PROTOCOL = 4000

        /** Handshake rejected, or removed by the computer. */
        const val CLOSE_REJECTED = 4001

        /** Handshake not finished within [Timers.handshakeDeadlineMs]. */
        const val CLOSE_DEADLINE = 4002
        const val CLOSE_GOING_AWAY = 1001

        const val DRAIN_POLL_MS = 5L
        private const val PROBE_POLL_MS = 20L
        private const val BUSY_WINDOW_MS = 2_000L

        /** Queued transport bytes above which the session counts as congested. */
        const val SEND_BUFFER_HIGH = 1_048_576L

        private val threadIds = AtomicInteger()

        /** Single daemon thread shared by all sessions for their timers. */
        val sharedScheduler: ScheduledExecutorService by lazy {
            // Daemon thread, so pending timers don't keep the process alive.
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "e2e-timers-${threadIds.incrementAndGet()}").apply { isDaemon = true }
            }
        }

        /**
         * Based on nanoTime, so only differences are meaningful, never wall-clock time.
         */
        internal fun monotonicMs(): Long = System.nanoTime() / 1_000_000L

        /** Computer side: waits for the phone's first handshake message and answers it. */
        fun computer(
            transport: RecordTransport,
            transportByte: Byte,
            staticKey: P256KeyPair,
            candidates: () -> List<Pair<String, ByteArray>>,
            onStream: (E2EStream) -> Unit,
            timers: Timers = Timers(),
            scheduler: ScheduledExecutorService = sharedScheduler,
        ): E2ESession {
            val session = E2ESession(MuxRole.COMPUTER, transport, timers, scheduler)
            session.locked {
                session.onStream = onStream
                session.accept = { message ->
                    val answer = NoiseResponder.accept(staticKey, transportByte, candidates(), message)
                    if (answer == null) {
                        // An unknown or invalid phone gets CLOSE_REJECTED and no reply.
                        session.close(CLOSE_REJECTED)
                    } else {
                        // The handshake reply goes out before start, so it precedes every sealed
                        // record.
                        transport.send(answer.message2)
                        session.peer = answer.id
                        session.start(answer.keys)
                    }
                }
                session.armDeadline()
            }
            return session
        }

        /** Phone side: sends the first handshake message right away and waits for the answer. */
        @Throws(NoiseError::class)
        fun phone(
            transport: RecordTransport,
            transportByte: Byte,
            remoteStatic: ByteArray,
            psk: ByteArray,
            app: String,
            timers: Timers = Timers(),
            scheduler: ScheduledExecutorService = sharedScheduler,
            ephemeral: P256KeyPair? = null,
            conn: ByteArray = ByteArray(Noise.CONN_BYTES).also { SecureRandom().nextBytes(it) },
        ): E2ESession {
            val session = E2ESession(MuxRole.PHONE, transport, timers, scheduler)
            val handshake = PhoneHandshake(
                remoteStatic = remoteStatic,
                psk = psk,
                transport = transportByte,
                payload1 = Noise.encodePayload1(conn, app.take(Noise.MAX_APP_CHARS)),
                conn = E2EBytes.base64Url(conn),
                ephemeral = ephemeral,
            )
            session.locked {
                session.accept = { message ->
                    val keys = try {
                        handshake.finish(message)
                    } catch (err: NoiseError) {
                        // Kept so that [ready] fails with the actual cause.
                        session.handshakeFailure = err
                        null
                    }
                    if (keys == null) session.close(CLOSE_PROTOCOL) else session.start(keys)
                }
                session.armDeadline()
                // Sent while the lock is held, after accept and the deadline are set. A reply
                // arriving on another thread blocks in receive until the handler is in place.
                transport.send(handshake.message1)
            }
            return session
        }
    }
}
