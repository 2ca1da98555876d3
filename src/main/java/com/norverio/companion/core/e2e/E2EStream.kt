package com.norverio.companion.core.e2e

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * One multiplexed stream of an [E2ESession]. Reads and writes block under [E2ESession.locked],
 * waiting on [E2ESession.awaitChange].
 */
class E2EStream(
    private val session: E2ESession,
    val id: Long,
) {
    // -- guarded by the session's lock --
    private val chunks = ArrayDeque<ByteArray>()
    /**
     * Bytes of the first chunk already copied out; back to 0 whenever that chunk is removed.
     */
    private var headOffset = 0
    /**
     * Unread bytes across all chunks: their total size minus headOffset.
     */
    private var buffered = 0L

    private var remoteFinished = false
    private var inputShutdown = false
    private var wasReset = false
    private var closedLocally = false

    /** Our half is finished (we sent FIN). */
    private var outputShutdown = false

    /** Accepts the stream on the mux. */
    fun accept() = session.locked { session.muxOrNull?.accept(id) }

    fun available(): Int =
        session.locked { if (inputShutdown) 0 else buffered.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }

    fun close() =
        session.locked {
            if (closedLocally) return@locked
            closedLocally = true
            // A stream is reset on close unless both halves ended with a FIN, or it was reset
            // already.
            if ((!outputShutdown || !remoteFinished) && !wasReset) {
                wasReset = true
                session.muxOrNull?.reset(id)
            }
            session.forget(id)
            session.signal()
        }

    /**
     * Accepts one inbound chunk: buffers it, or consumes it straight away if input
     * was shut down.
     */
    internal fun deliver(data: ByteArray) {
        if (inputShutdown) {
            // Once input is shut down, new data is reported as consumed at once, so the mux still
            // counts it as read.
            session.muxOrNull?.consumed(id, data.size.toLong())
        } else {
            chunks.addLast(data)
            buffered += data.size
        }
    }

    /** Half-close our write side: FIN on the wire, no further writes. */
    fun finish() =
        session.locked {
            if (!outputShutdown && !wasReset) {
                outputShutdown = true
                session.muxOrNull?.finish(id)
                forgetIfDone()
            }
        }

    /** Input is done: reset, shut down, or drained after the remote FIN. */
    fun isInputDone(): Boolean =
        session.locked { wasReset || inputShutdown || (remoteFinished && buffered == 0L) }

    /** The peer's half has closed (a remote FIN was received). */
    fun isRemoteFinished(): Boolean = session.locked { remoteFinished }

    fun isReset(): Boolean = session.locked { wasReset }

    fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
        timeoutMs: Int = 0,
    ): Int =
        session.locked {
            // A zero-length read returns 0 before any closed, EOF or reset check.
            if (length == 0) return@locked 0
            // Nanoseconds left to wait; timeoutMs of 0 or less waits with no limit. For example,
            // 1500 ms gives 1_500_000_000.
            var remaining = if (timeoutMs > 0) TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong()) else Long.MAX_VALUE
            while (true) {
                if (closedLocally) throw SocketException("Socket closed")
                if (inputShutdown) return@locked -1
                // Buffered bytes are handed out before a reset or remote FIN is reported, so data
                // sent before the FIN still arrives.
                if (buffered > 0) return@locked take(buffer, offset, length) // data before EOF
                if (wasReset) throw IOException("stream reset")
                if (remoteFinished) return@locked -1
                if (timeoutMs > 0) {
                    if (remaining <= 0L) throw SocketTimeoutException("Read timed out")
                    // awaitChange returns the time still left, so the total wait across loops
                    // stays within the timeout.
                    remaining = session.awaitChange(remaining)
                } else {
                    session.awaitChange()
                }
            }
            -1
        }

    /** Marks the peer's half as closed (a FIN was received). */
    internal fun remoteEnded() {
        remoteFinished = true
        forgetIfDone()
    }

    internal fun remoteReset() {
        wasReset = true
        session.signal()
    }

    fun reset() =
        session.locked {
            if (!wasReset) {
                wasReset = true
                session.muxOrNull?.reset(id)
            }
            session.forget(id)
            session.signal()
        }

    /** Input shut down: release what was buffered and stop buffering anything new. */
    fun shutdownInput() =
        session.locked {
            inputShutdown = true
            // Everything still buffered is released to the mux before it is dropped.
            session.muxOrNull?.consumed(id, buffered)
            chunks.clear()
            buffered = 0
            session.signal()
        }

    /** Blocks through backpressure: waits while the connection is congested. */
    fun write(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ) = session.locked {
        var position = offset
        var remaining = length
        while (remaining > 0) {
            if (closedLocally) throw SocketException("Socket closed")
            if (outputShutdown) throw SocketException("Socket output is shutdown")
            if (wasReset) throw IOException("stream reset")
            val mux = session.muxOrNull
            // A session that is no longer OPEN, or a mux that no longer knows this id, is treated
            // as a reset.
            if (session.state != E2ESession.State.OPEN || mux == null || !mux.has(id)) throw IOException("stream reset")
            if (session.congested) {
                // Waits at most 5 ms (5_000_000 ns) at a time, so congestion is checked again even
                // without a signal.
                session.awaitChange(5_000_000L)
                continue
            }
            val written = mux.write(id, buffer, position, remaining)
            if (written > 0) session.lastDataMs = E2ESession.monotonicMs()
            // The mux took nothing, so this waits for a change with no time limit before retrying.
            if (written == 0) {
                session.awaitChange()
                continue
            }
            position += written
            remaining -= written
        }
    }

    private fun forgetIfDone() {
        // The stream is forgotten only after both our FIN and the remote FIN.
        if (outputShutdown && remoteFinished) session.forget(id)
    }

    private fun take(
        dst: ByteArray,
        off: Int,
        len: Int,
    ): Int {
        var taken = 0
        while (taken < len && !chunks.isEmpty()) {
            val head = chunks.first()
            // Copies at most what is left in the head chunk. For example, with len 10, an 8-byte
            // head and headOffset 5, n is 3.
            val n = minOf(len - taken, head.size - headOffset)
            head.copyInto(dst, off + taken, headOffset, headOffset + n)
            taken += n
            headOffset += n
            if (headOffset == head.size) {
                chunks.removeFirst()
                headOffset = 0
            }
        }
        buffered -= taken
        // Only the bytes actually copied are reported as consumed.
        session.muxOrNull?.consumed(id, taken.toLong())
        return taken
    }
}
