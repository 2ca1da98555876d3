/*
 * Converts yamux frames to and from byte arrays: a 12-byte big-endian header, followed by a
 * payload only for DATA frames. encode checks that a DATA frame's length equals its payload size.
 * decode rejects anything malformed with a YamuxError naming the check that failed. The factory
 * methods build the frames a session needs; stream open, accept, window grant, FIN and RST all
 * ride on WINDOW_UPDATE frames with different flags. For non-DATA frames, the length field carries
 * a value: a window delta, a ping value or a go-away code.
 */
package com.norverio.companion.core.e2e

/**
 * Pure yamux frame codec.
 * Header: u8 version | u8 type | u16BE flags | u32BE streamId | u32BE length,
 * DATA payloads trailing. No I/O here.
 */
internal object Yamux {
    const val VERSION = 0

    const val TYPE_DATA = 0
    const val TYPE_WINDOW_UPDATE = 1
    const val TYPE_PING = 2
    const val TYPE_GO_AWAY = 3

    const val FLAG_SYN = 0x1
    const val FLAG_ACK = 0x2
    const val FLAG_FIN = 0x4
    const val FLAG_RST = 0x8

    const val HEADER_BYTES = 12
    const val INITIAL_WINDOW = 256L * 1024 // the initial stream window
    const val STREAM_WINDOW = 2L * 1024 * 1024
    const val WINDOW_UPDATE_AFTER = 1L * 1024 * 1024
    /**
     * 2097152 − 262144 = 1835008, sent with SYN or ACK to raise a stream's window from
     * INITIAL_WINDOW to STREAM_WINDOW.
     */
    const val OPEN_WINDOW_DELTA = STREAM_WINDOW - INITIAL_WINDOW
    const val MAX_STREAMS = 64

    /** Largest DATA payload accepted. */
    const val MAX_DATA_PAYLOAD = 65507

    const val GO_AWAY_NORMAL = 0L
    const val GO_AWAY_PROTOCOL = 1L
    const val GO_AWAY_INTERNAL = 2L
    const val GO_AWAY_REMOVED = 3L

    /** 2³¹ − 1, the largest stream id. */
    const val MAX_STREAM_ID = Int.MAX_VALUE.toLong()

    /** Keep-alive ping interval, and the timeout for its answer. */
    const val PING_INTERVAL_MS = 20_000L
    const val PING_TIMEOUT_MS = 10_000L

    class Frame(
        val type: Int,
        val flags: Int,
        val streamId: Long,
        val length: Long,
        val data: ByteArray? = null,
    ) {
        override fun toString(): String = "Frame(type=$type flags=$flags stream=$streamId length=$length)"
    }

    fun encode(frame: Frame): ByteArray {
        // Non-DATA frames encode no payload even if data is set.
        val payload = if (frame.type == TYPE_DATA) (frame.data ?: ByteArray(0)) else ByteArray(0)
        if (frame.type == TYPE_DATA && payload.size.toLong() != frame.length) {
            throw YamuxError("data_length")
        }
        if (payload.size > MAX_DATA_PAYLOAD) throw YamuxError("data_too_large")
        val out = ByteArray(HEADER_BYTES + payload.size)
        out[0] = 0
        out[1] = frame.type.toByte()
        // Flags are written as 16 bits, high byte first.
        out[2] = (frame.flags ushr 8).toByte()
        out[3] = frame.flags.toByte()
        // putUInt32 writes the low 32 bits of the Long, big-endian.
        putUInt32(out, 4, frame.streamId)
        putUInt32(out, 8, frame.length)
        payload.copyInto(out, HEADER_BYTES)
        return out
    }

    /** Decodes one whole frame; strict — trailing bytes are an error. */
    fun decode(bytes: ByteArray): Frame {
        if (bytes.size < HEADER_BYTES) throw YamuxError("short_frame")
        // The version byte must be 0.
        if (bytes[0].toInt() and 0xff != 0) throw YamuxError("version")
        val type = bytes[1].toInt() and 0xff
        if (type > TYPE_GO_AWAY) throw YamuxError("type")
        val flags = ((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff)
        // Any bit outside SYN|ACK|FIN|RST fails; for example, flags 0x10 gives "flags".
        if (flags and KNOWN_FLAGS.inv() != 0) throw YamuxError("flags")
        val streamId = uInt32(bytes, 4)
        val length = uInt32(bytes, 8)
        if (type == TYPE_DATA) {
            // The declared length is bounded before being compared with the real size; a header
            // with length 5 needs exactly 17 bytes.
            if (length > MAX_DATA_PAYLOAD) throw YamuxError("data_too_large")
            if (bytes.size.toLong() != HEADER_BYTES + length) throw YamuxError("data_length")
            if (streamId == 0L) throw YamuxError("stream_zero")
            // The payload is copied, so the frame does not alias the caller's array.
            return Frame(type, flags, streamId, length, bytes.copyOfRange(HEADER_BYTES, bytes.size))
        }
        // Non-DATA frames must be exactly the header, since their length is a value and not a
        // payload size.
        if (bytes.size != HEADER_BYTES) throw YamuxError("trailing_bytes")
        if (type == TYPE_WINDOW_UPDATE) {
            if (streamId == 0L) throw YamuxError("stream_zero")
        } else {
            // PING and GO_AWAY belong to the session and must use stream 0.
            if (streamId != 0L) throw YamuxError("session_frame_stream")
            // Exactly one of SYN or ACK; 0x3 is rejected.
            if (type == TYPE_PING && flags != FLAG_SYN && flags != FLAG_ACK) throw YamuxError("ping_flags")
            if (type == TYPE_GO_AWAY && flags != 0) throw YamuxError("goaway_flags")
        }
        return Frame(type, flags, streamId, length)
    }

    fun openFrame(streamId: Long): Frame = Frame(TYPE_WINDOW_UPDATE, FLAG_SYN, streamId, OPEN_WINDOW_DELTA)
    fun acceptFrame(streamId: Long): Frame = Frame(TYPE_WINDOW_UPDATE, FLAG_ACK, streamId, OPEN_WINDOW_DELTA)
    fun windowFrame(streamId: Long, delta: Long): Frame = Frame(TYPE_WINDOW_UPDATE, 0, streamId, delta)
    fun finFrame(streamId: Long): Frame = Frame(TYPE_WINDOW_UPDATE, FLAG_FIN, streamId, 0)
    fun resetFrame(streamId: Long): Frame = Frame(TYPE_WINDOW_UPDATE, FLAG_RST, streamId, 0)
    fun dataFrame(streamId: Long, data: ByteArray, flags: Int = 0): Frame =
        Frame(TYPE_DATA, flags, streamId, data.size.toLong(), data)

    fun pingFrame(value: Long, flags: Int = FLAG_SYN): Frame =
        Frame(TYPE_PING, flags, 0, value and 0xffffffffL)

    fun goAwayFrame(code: Long): Frame = Frame(TYPE_GO_AWAY, 0, 0, code)

    private fun putUInt32(out: ByteArray, at: Int, value: Long) {
        out[at] = (value ushr 24).toByte()
        out[at + 1] = (value ushr 16).toByte()
        out[at + 2] = (value ushr 8).toByte()
        out[at + 3] = value.toByte()
    }

    /**
     * Read into a Long so values of 2³¹ and above stay positive.
     */
    private fun uInt32(bytes: ByteArray, at: Int): Long =
        ((bytes[at].toLong() and 0xff) shl 24) or
            ((bytes[at + 1].toLong() and 0xff) shl 16) or
            ((bytes[at + 2].toLong() and 0xff) shl 8) or
            (bytes[at + 3].toLong() and 0xff)

    /**
     * Equals 0xF.
     */
    private const val KNOWN_FLAGS = FLAG_SYN or FLAG_ACK or FLAG_FIN or FLAG_RST
}
