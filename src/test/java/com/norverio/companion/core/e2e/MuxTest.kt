/*
 * Tests the Yamux frame codec and the Mux stream state machine. Two Side objects, one per role,
 * are wired so that each frame one Mux sends is encoded, decoded and handed synchronously to the
 * other's receive. Every callback is therefore logged before the sending call returns. Malformed
 * frames and protocol violations are recognised by the reason of the YamuxError thrown.
 */
package com.norverio.companion.core.e2e

import org.junit.Assert.*
import org.junit.Test

class MuxTest {
    /** One side's mux; frames it sends go through the codec into the other side. */
    private class Side(role: MuxRole) : MuxEvents {
        /**
         * Set for both sides in the test's init, before any frame is sent.
         */
        lateinit var peer: Side
        val mux = Mux(role, this)
        val log = mutableListOf<String>()
        var received = 0L
        /**
         * Passing every frame through encode and decode exercises the codec on each exchange.
         */
        override fun send(frame: Yamux.Frame) = peer.mux.receive(Yamux.decode(Yamux.encode(frame)))
        override fun data(streamId: Long, data: ByteArray) { received += data.size }
        override fun ended(streamId: Long) { log += "ended $streamId" }
        override fun reset(streamId: Long) { log += "reset $streamId" }
        override fun writable(streamId: Long) { log += "writable $streamId" }
        override fun opened(streamId: Long) { log += "opened $streamId" }
        override fun accepted(streamId: Long) { log += "accepted $streamId" }
        override fun pong(value: Long) { log += "pong $value" }
        override fun goAway(code: Long) { log += "goAway $code" }
    }

    private val phone = Side(MuxRole.PHONE)
    private val computer = Side(MuxRole.COMPUTER)

    init {
        phone.peer = computer
        computer.peer = phone
    }

    /**
     * Returns the reason of the YamuxError that block throws, and fails the test if none is
     * thrown.
     */
    private fun reason(block: () -> Unit): String =
        try { block(); fail("no YamuxError"); "" } catch (e: YamuxError) { e.reason }

    /**
     * Data frames (type 0) get a payload of length bytes, other types none; extra appends zero
     * bytes, which makes declared and actual lengths disagree.
     */
    private fun frame(type: Int, flags: Int, id: Long, length: Long, extra: Int = 0): ByteArray =
        Yamux.encode(Yamux.Frame(type, flags, id, length, ByteArray(if (type == 0) length.toInt() else 0))) + ByteArray(extra)

    @Test fun codecRoundTripsAndRejectsMalformedFrames() {
        // FIN is encoded as flags 4, and a stream id with the high bit set survives the round
        // trip.
        val data = Yamux.decode(Yamux.encode(Yamux.dataFrame(0x80000001L, byteArrayOf(1, 2, 3), Yamux.FLAG_FIN)))
        assertEquals(listOf(0L, 4L, 0x80000001L, 3L), listOf(data.type.toLong(), data.flags.toLong(), data.streamId, data.length))
        assertArrayEquals(byteArrayOf(1, 2, 3), data.data)
        assertEquals("000200010000000000000009", E2EBytes.hex(Yamux.encode(Yamux.pingFrame(9))))
        assertEquals("data_too_large", reason { Yamux.encode(Yamux.dataFrame(1, ByteArray(65508))) })
        // An 11-byte input is shorter than the 12-byte header. flags 0x10 is unknown, and a data
        // frame whose bytes exceed its declared length is refused. Stream 0 is refused for data
        // and window frames, and a ping may not name a stream or carry flags 3.
        val bad = listOf(
            "short_frame" to ByteArray(11), "version" to frame(1, 0, 1, 1).also { it[0] = 1 }, "type" to frame(1, 0, 1, 1).also { it[1] = 4 },
            "flags" to frame(1, 0x10, 1, 1), "data_length" to frame(0, 0, 1, 2, extra = 1), "stream_zero" to frame(0, 0, 0, 1),
            "stream_zero" to frame(1, 0, 0, 1), "trailing_bytes" to frame(1, 0, 1, 1, extra = 1), "session_frame_stream" to frame(2, 1, 1, 0),
            "ping_flags" to frame(2, 3, 0, 0), "goaway_flags" to frame(3, 1, 0, 0),
        )
        for ((expected, bytes) in bad) assertEquals(expected, reason { Yamux.decode(bytes) })
    }

    @Test fun streamsCarryDataUnderWindowsAndCredit() {
        // The phone's first stream gets id 1. Before it is accepted, the phone may send 262,144
        // bytes and the computer may send nothing.
        val id = phone.mux.open()
        assertEquals(listOf("opened 1"), computer.log)
        assertEquals(262144L, phone.mux.sendWindow(id))
        assertEquals(0, computer.mux.write(id, ByteArray(10)))
        computer.mux.accept(id)
        assertEquals(listOf("accepted 1", "writable 1"), phone.log)
        // Accepting raises both send windows to 2,097,152 bytes and tells the phone the stream is
        // writable.
        assertEquals(2097152L, phone.mux.sendWindow(id))
        assertEquals(2097152L, computer.mux.sendWindow(id))
        val chunk = ByteArray(1 shl 20)
        var sent = 0L
        while (true) sent += phone.mux.write(id, chunk, 0, chunk.size).takeIf { it > 0 } ?: break
        assertEquals(2097152L, sent)
        assertEquals(sent, computer.received)
        // Consuming 1,048,575 bytes returns no credit; one more byte reaches 1,048,576 and sends
        // that much, firing writable a second time.
        computer.mux.consumed(id, 1048575)
        assertEquals(0L, phone.mux.sendWindow(id))
        computer.mux.consumed(id, 1)
        assertEquals(1048576L, phone.mux.sendWindow(id))
        assertEquals(2, phone.log.count { it == "writable 1" })
        // After finish the phone can no longer write but the computer still can. Once both have
        // finished, the stream is gone on both sides, and the next open gets id 3 rather than
        // reusing 1.
        phone.mux.finish(id)
        assertTrue("ended 1" in computer.log)
        assertEquals(0, phone.mux.write(id, ByteArray(1)))
        assertEquals(5, computer.mux.write(id, ByteArray(5)))
        computer.mux.finish(id)
        assertFalse(phone.mux.has(id))
        assertFalse(computer.mux.has(id))
        assertEquals(3L, phone.mux.open())
    }

    @Test fun resetPingAndGoAwayReachThePeer() {
        val id = phone.mux.open()
        phone.mux.reset(id)
        assertEquals(listOf("opened 1", "reset 1"), computer.log)
        phone.mux.ping(77)
        assertTrue("pong 77" in phone.log)
        computer.mux.goAway(0)
        assertTrue("goAway 0" in phone.log)
        assertEquals("gone_away", reason { phone.mux.open() })
    }

    @Test fun protocolViolationsThrow() {
        assertEquals("computer_open", reason { computer.mux.open() })
        repeat(64) { phone.mux.open() }
        assertEquals("too_many_streams", reason { phone.mux.open() })
        assertEquals("unknown_stream", reason { computer.mux.receive(Yamux.windowFrame(201, 1)) })
        assertEquals("stream_reused", reason { computer.mux.receive(Yamux.openFrame(5)) })
        assertEquals("computer_opened_stream", reason { phone.mux.receive(Yamux.openFrame(201)) })
        val big = Yamux.dataFrame(1, ByteArray(65507))
        // Four unaccepted 65,507-byte frames total 262,028 bytes, within the 262,144 window; a
        // fifth would reach 327,535.
        repeat(4) { computer.mux.receive(big) }
        assertEquals("window_exceeded", reason { computer.mux.receive(big) })
        computer.mux.receive(Yamux.finFrame(3))
        assertEquals("data_after_fin", reason { computer.mux.receive(Yamux.dataFrame(3, ByteArray(1))) })
        // accept sends one acknowledgement for stream 5, so a second one is a duplicate.
        computer.mux.accept(5)
        assertEquals("duplicate_ack", reason { phone.mux.receive(Yamux.acceptFrame(5)) })
    }
}
