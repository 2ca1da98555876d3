package com.norverio.companion.core.e2e

/**
 * Yamux-style stream multiplexer as a pure state machine: frames in, frames out, no IO and
 * no threads. Per stream, two independent directions: we may still send after the remote FIN
 * and vice versa. DATA flow is credit-based; received bytes are re-credited only as the
 * consumer reports them processed via [consumed]. Contract violations throw [YamuxError].
 *
 * Not thread-safe: drive it from one thread only.
 */
internal class Mux(val role: MuxRole, private val events: MuxEvents) {

    /**
     * Insertion order keeps closeAll() reporting resets in the order streams were added.
     */
    private val streams = LinkedHashMap<Long, StreamState>()
    /**
     * Highest odd id opened or seen. An odd id at or below it that is missing from streams is a
     * closed stream, not an unknown one.
     */
    private var highestId = 0L
    var localGoneAway = false
        private set
    var peerGoneAway = false
        private set

    val activeStreams: Int get() = streams.size

    private fun known(streamId: Long): StreamState? {
        // An even id, or one never issued, is a protocol error. A closed id returns null, so late
        // frames for it are dropped quietly.
        if (streamId % 2 == 0L || streamId > highestId) {
            throw YamuxError("unknown_stream")
        }
        return streams[streamId]
    }

    private fun closeIfDone(streamId: Long, state: StreamState) {
        // A stream leaves the map only once both directions have sent FIN.
        if (state.localFin && state.remoteFin) streams.remove(streamId)
    }

    /** Initiator-only (phone): open a stream; returns its id. */
    fun open(): Long {
        if (role != MuxRole.PHONE) throw YamuxError("computer_open")
        if (localGoneAway || peerGoneAway) throw YamuxError("gone_away")
        // At most 64 live streams. The peer enforces the same cap on opens.
        if (streams.size >= Yamux.MAX_STREAMS) throw YamuxError("too_many_streams")
        // Phone ids are odd and increase by two: 1, 3, 5, and so on.
        val id = if (highestId == 0L) 1L else highestId + 2
        // Ids must fit in an Int, so the last usable one is 2147483647.
        if (id > Yamux.MAX_STREAM_ID) throw YamuxError("ids_exhausted")
        highestId = id
        // 2 MiB receive window, 256 KiB initial send window
        streams[id] = StreamState(established = false, receiveWindow = Yamux.STREAM_WINDOW, sendWindow = Yamux.INITIAL_WINDOW)
        events.send(Yamux.openFrame(id))
        return id
    }

    /** The id the next open() would take. */
    val nextStreamId: Long get() = if (highestId == 0L) 1L else highestId + 2

    /** Responder-only (computer): accept an opened stream. */
    fun accept(streamId: Long) {
        val state = streams[streamId] ?: return
        // A no-op on the phone side or on a repeat accept, so the extra window is granted once.
        if (state.established || role != MuxRole.COMPUTER) return
        state.established = true
        // Grows the initial 256 KiB receive window to 2 MiB.
        state.receiveWindow += Yamux.OPEN_WINDOW_DELTA
        events.send(Yamux.acceptFrame(streamId))
    }

    /** Send DATA; returns how many bytes were accepted (0 = window closed, wait for
     * writable()). Never blocks, never writes past the window. A stream we already finished
     * (or an unestablished one on the computer side) cannot send at all: 0 forever. */
    fun write(streamId: Long, data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        val state = streams[streamId] ?: return 0
        if (state.localFin) return 0
        if (role == MuxRole.COMPUTER && !state.established) return 0
        // Each frame carries at most 65507 bytes. With a window of 100000 and 200000 bytes
        // offered, 65507 go now.
        val allowed = minOf(length.toLong(), minOf(state.sendWindow, Yamux.MAX_DATA_PAYLOAD.toLong())).toInt()
        if (allowed <= 0) return 0
        state.sendWindow -= allowed
        // Copied, so the caller may reuse its buffer once write() returns.
        events.send(Yamux.dataFrame(streamId, data.copyOfRange(offset, offset + allowed)))
        return allowed
    }

    /** The send window the peer has granted us on this stream. */
    fun sendWindow(streamId: Long): Long = streams[streamId]?.sendWindow ?: 0L

    /** The consumer processed [bytes] of this stream: re-credit the peer once at least 1 MiB
     * piled up. Skipped after the remote FIN: the peer must not send more on this stream anyway. */
    fun consumed(streamId: Long, bytes: Long) {
        val state = streams[streamId] ?: return
        if (state.remoteFin) return
        state.uncredited += bytes
        // Credit is batched. Below 1 MiB nothing is sent, so small reads cost no WINDOW_UPDATE.
        if (state.uncredited < Yamux.WINDOW_UPDATE_AFTER) return
        val credit = state.uncredited
        state.uncredited = 0
        state.receiveWindow += credit
        events.send(Yamux.windowFrame(streamId, credit))
    }

    /** Half-close our direction (FIN). Unknown or already-finished streams are ignored. */
    fun finish(streamId: Long) {
        val state = streams[streamId] ?: return
        if (state.localFin) return
        state.localFin = true
        events.send(Yamux.finFrame(streamId))
        closeIfDone(streamId, state)
    }

    /** Hard-reset a stream (consumer failed, user gave up). */
    fun reset(streamId: Long) {
        // The stream is removed before the callbacks, so has() is already false inside
        // events.reset().
        if (streams.remove(streamId) == null) return
        events.send(Yamux.resetFrame(streamId))
        events.reset(streamId)
    }

    fun has(streamId: Long): Boolean = streams.containsKey(streamId)

    fun goAway(code: Long = Yamux.GO_AWAY_NORMAL) {
        localGoneAway = true
        events.send(Yamux.goAwayFrame(code))
    }

    fun ping(value: Long) = events.send(Yamux.pingFrame(value))

    /** Protocol error: GO_AWAY with code 1, then every stream dies. */
    fun protocolError() {
        goAway(Yamux.GO_AWAY_PROTOCOL)
        closeAll()
    }

    /** Drop every stream locally (no RST frames) and report each one via [MuxEvents.reset]. */
    fun closeAll() {
        // Keys are snapshotted before clearing, so each reset callback sees the stream already
        // gone.
        val ids = streams.keys.toList()
        streams.clear()
        for (id in ids) events.reset(id)
    }

    // --- inbound ------------------------------------------------------------------------

    fun receive(frame: Yamux.Frame) {
        when (frame.type) {
            Yamux.TYPE_PING -> {
                if (frame.flags == Yamux.FLAG_SYN) {
                    // The PING value travels in the length field, and a SYN is echoed back with
                    // ACK.
                    events.send(Yamux.pingFrame(frame.length, Yamux.FLAG_ACK))
                } else {
                    events.pong(frame.length)
                }
            }
            Yamux.TYPE_GO_AWAY -> {
                peerGoneAway = true
                events.goAway(frame.length)
            }
            else -> {
                // SYN is checked before ACK. Everything else must target an issued id, and known()
                // throws otherwise.
                if (frame.flags and Yamux.FLAG_SYN != 0) receiveOpen(frame)
                else if (frame.flags and Yamux.FLAG_ACK != 0) receiveAck(frame)
                else receiveOnStream(frame.streamId, known(frame.streamId) ?: return, frame)
            }
        }
    }

    private fun receiveOpen(frame: Yamux.Frame) {
        if (role == MuxRole.PHONE) throw YamuxError("computer_opened_stream")
        if (frame.type != Yamux.TYPE_WINDOW_UPDATE || frame.flags != Yamux.FLAG_SYN) {
            throw YamuxError("open_flags") // no payloads on opens
        }
        if (frame.streamId % 2 == 0L) throw YamuxError("even_stream")
        // Ids must strictly increase. highestId moves even for opens refused below, so a refused
        // id can never be reused.
        if (frame.streamId <= highestId) throw YamuxError("stream_reused")
        highestId = frame.streamId
        if (localGoneAway || streams.size >= Yamux.MAX_STREAMS) {
            // Over capacity or already leaving: RST, not a protocol error
            events.send(Yamux.resetFrame(frame.streamId))
            return
        }
        // Our send window is the peer's announced extra credit plus 256 KiB. The receive window
        // starts at 256 KiB and grows on accept().
        streams[frame.streamId] = StreamState(established = false, receiveWindow = Yamux.INITIAL_WINDOW, sendWindow = frame.length + Yamux.INITIAL_WINDOW)
        events.opened(frame.streamId)
    }

    private fun receiveAck(frame: Yamux.Frame) {
        if (role == MuxRole.COMPUTER) throw YamuxError("phone_ack")
        // Besides ACK only FIN and RST may be set.
        if (frame.type != Yamux.TYPE_WINDOW_UPDATE || frame.flags and (Yamux.FLAG_ACK or Yamux.FLAG_FIN or Yamux.FLAG_RST).inv() != 0) {
            throw YamuxError("ack_flags")
        }
        // null means the stream is already closed locally, so the ACK is dropped.
        val state = known(frame.streamId) ?: return
        if (state.established) throw YamuxError("duplicate_ack")
        state.established = true
        events.accepted(frame.streamId)
        // ACK+FIN or ACK+data in one frame: the stream is already established.
        receiveOnStream(
            frame.streamId,
            state,
            Yamux.Frame(frame.type, frame.flags and Yamux.FLAG_ACK.inv(), frame.streamId, frame.length, frame.data)
        )
    }

    private fun receiveOnStream(streamId: Long, state: StreamState, frame: Yamux.Frame) {
        // RST takes priority. Any payload or FIN in the same frame is ignored.
        if (frame.flags and Yamux.FLAG_RST != 0) {
            streams.remove(streamId)
            events.reset(streamId)
            return
        }
        if (frame.type == Yamux.TYPE_DATA) {
            // After the remote FIN, only an empty DATA frame without FIN is tolerated.
            if (state.remoteFin && (frame.length > 0 || frame.flags and Yamux.FLAG_FIN != 0)) {
                throw YamuxError("data_after_fin")
            }
            if (frame.length > state.receiveWindow) throw YamuxError("window_exceeded")
            state.receiveWindow -= frame.length
            // A DATA frame with a non-zero length is expected to carry its bytes.
            if (frame.length > 0) events.data(streamId, frame.data!!)
        } else if (frame.length > 0) {
            // Non-DATA frames, meaning WINDOW_UPDATE, add credit. A zero length signals nothing.
            state.sendWindow += frame.length
            events.writable(streamId)
        }
        if (frame.flags and Yamux.FLAG_FIN != 0) {
            // A second FIN is treated like data after FIN.
            if (state.remoteFin) throw YamuxError("data_after_fin")
            state.remoteFin = true
            events.ended(streamId)
            closeIfDone(streamId, state)
        }
    }

    class StreamState(
        var established: Boolean,
        /** Bytes the peer may still send us. */
        var receiveWindow: Long,
        /** Bytes we may still send the peer. */
        var sendWindow: Long,
        /** Consumed receive bytes not yet credited back. */
        var uncredited: Long = 0,
        var localFin: Boolean = false,
        var remoteFin: Boolean = false,
    )
}
