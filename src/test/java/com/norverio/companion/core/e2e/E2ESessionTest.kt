/*
 * Tests pair a phone and a computer E2ESession over two in-memory Wire transports, one per
 * direction, and check the session's observable behaviour. Covered are handshake agreement,
 * several large streams echoed in order, the close codes for handshake failures, keepalive and
 * probe, drain and remove notices, and stream errors. The link helper builds the computer first
 * and then the phone, and completes each wire's peer future as soon as its receiver exists. The
 * echo and readAll helpers copy stream data until read returns a negative count.
 */
package com.norverio.companion.core.e2e

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test

class E2ESessionTest {
    /**
     * The computer holds this key pair; the phone is given only its public key.
     */
    private val key = P256KeyPair.generate()
    /**
     * The computer's PSK lookup offers this value for "phone-1", so a phone built with it
     * completes the handshake.
     */
    private val psk = ByteArray(32) { 3 }
    /**
     * Short ping and handshake timers, so the silent-peer and keepalive tests finish within their
     * 5 s waits.
     */
    private val fast = E2ESession.Timers(pingIntervalMs = 100, pingTimeoutMs = 500, handshakeDeadlineMs = 300)

    /** One direction of an in-memory link, delivering records in order on its own thread. */
    private class Wire : RecordTransport {
        // send and close block the wire's thread on get() until the receiving session exists, so
        // records sent while link is still building the other side are held rather than lost.
        val peer = CompletableFuture<E2ESession>()
        // When set, records still leave the queue but are discarded, which makes the sender look
        // silent; close is still delivered.
        @Volatile var drop = false
        // Bytes handed to send and not yet run on the executor; they are subtracted even when drop
        // discards the record.
        private val queued = AtomicLong()
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "wire").apply { isDaemon = true } }
        override val queuedBytes: Long get() = queued.get()
        override fun send(message: ByteArray) {
            queued.addAndGet(message.size.toLong())
            executor.execute {
                queued.addAndGet(-message.size.toLong())
                if (!drop) peer.get().receive(message, true)
            }
        }
        // close goes through the same single-thread executor, so it arrives after every record
        // sent before it.
        override fun close(code: Int, reason: String?) = executor.execute { peer.get().transportClosed(code, reason) }
    }

    private class Link(val phone: E2ESession, val computer: E2ESession, val toPhone: Wire)

    private fun link(
        phonePsk: ByteArray = psk,
        timers: E2ESession.Timers = E2ESession.Timers(),
        computerTimers: E2ESession.Timers = E2ESession.Timers(),
        mute: Boolean = false,
        onStream: (E2EStream) -> Unit = ::echo,
    ): Link {
        /**
         * With mute, nothing from the phone reaches the computer, so the computer never sees a
         * handshake.
         */
        val toComputer = Wire().apply { drop = mute }
        val toPhone = Wire()
        val computer = E2ESession.computer(toPhone, 2, key, { listOf("phone-1" to psk) }, onStream, computerTimers)
        toComputer.peer.complete(computer)
        val phone = E2ESession.phone(toComputer, 2, key.publicKey, phonePsk, "tests", timers)
        toPhone.peer.complete(phone)
        return Link(phone, computer, toPhone)
    }

    private suspend fun Link.ready() = withTimeout(5000) {
        phone.ready.await()
        computer.ready.await()
    }

    /**
     * Accepts the stream and copies every read back to the writer until read returns a negative
     * count, then finishes; runCatching lets the thread end quietly if the stream is reset or
     * closed.
     */
    private fun echo(stream: E2EStream) {
        stream.accept()
        thread(isDaemon = true) {
            val buffer = ByteArray(40_000)
            runCatching {
                while (true) stream.write(buffer, 0, stream.read(buffer, 0, buffer.size).takeIf { it >= 0 } ?: break)
                stream.finish()
            }
        }
    }

    private fun readAll(stream: E2EStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(50_000)
        while (true) out.write(buffer, 0, stream.read(buffer, 0, buffer.size).takeIf { it >= 0 } ?: return out.toByteArray())
    }

    /**
     * Three streams of 3 MiB (3 shl 20 = 3,145,728 bytes), each seeded by its index, run at once.
     * Every stream carries more than one 2 MiB window, so the test only passes if credit flows
     * back while data is still moving.
     */
    @Test fun sessionPairCarriesManyStreamsInOrder() = runBlocking {
        val link = link()
        link.ready()
        assertArrayEquals(link.phone.handshakeHash, link.computer.handshakeHash)
        assertEquals("phone-1", link.computer.peer)
        val echoes = (0 until 3).map { i ->
            val stream = link.phone.openStream()
            val data = Random(i).nextBytes(3 shl 20)
            thread { stream.write(data, 0, data.size); stream.finish() }
            async(Dispatchers.IO) { data to readAll(stream) }
        }
        withTimeout(20_000) { echoes.forEach { val (sent, got) = it.await(); assertArrayEquals(sent, got) } }
        // Once every stream has finished in both directions, the phone holds no streams.
        assertEquals(0, link.phone.activeStreams)
    }

    @Test fun handshakeFailuresCloseWithTheirCodes() = runBlocking {
        // A phone PSK that differs from the computer's must fail both sides with 4001.
        val wrong = link(phonePsk = ByteArray(32))
        val failure = runCatching { withTimeout(5000) { wrong.phone.ready.await() } }.exceptionOrNull()
        assertEquals(4001, (failure as SessionClosed).code)
        assertEquals(4001, withTimeout(5000) { wrong.computer.closed.await() })
        // The muted link lets the computer's 300 ms handshake deadline pass; both sides report
        // 4002.
        val silent = link(computerTimers = fast, mute = true)
        assertEquals(4002, withTimeout(5000) { silent.computer.closed.await() })
        assertEquals(4002, withTimeout(5000) { silent.phone.closed.await() })
    }

    @Test fun keepaliveAndProbeNoticeASilentPeer() = runBlocking {
        // Pings go out every 100 ms with a 2 s timeout. The 800 ms sleep spans several pings, and
        // the session must stay open. After inbound records to the phone are dropped, a 100 ms
        // probe fails and the phone closes with 1001.
        val link = link(timers = fast.copy(pingTimeoutMs = 2000))
        link.ready()
        assertTrue(link.phone.probe(5000))
        Thread.sleep(800)
        assertTrue(link.phone.isOpen)
        link.toPhone.drop = true
        assertFalse(link.phone.probe(100))
        assertEquals(1001, withTimeout(5000) { link.phone.closed.await() })
    }

    /**
     * drain sends a go-away. The phone then refuses new streams while the computer stays open, and
     * closing the last stream ends the session with 1000. remove tells the phone it was removed
     * and closes both sides with 4001.
     */
    @Test fun drainAndRemoveReachThePhone() = runBlocking {
        val link = link()
        link.ready()
        val goAway = CompletableDeferred<Unit>()
        link.phone.addGoAwayListener { goAway.complete(Unit) }
        val stream = link.phone.openStream()
        stream.write(byteArrayOf(1), 0, 1)
        assertEquals(1, stream.read(ByteArray(1), 0, 1, 5000))
        link.computer.drain(60_000)
        withTimeout(5000) { goAway.await() }
        assertFalse(link.phone.acceptsStreams)
        assertTrue(link.computer.isOpen)
        stream.close()
        assertEquals(1000, withTimeout(5000) { link.computer.closed.await() })

        val other = link()
        other.ready()
        val removed = CompletableDeferred<Unit>()
        other.phone.addRemovedListener { removed.complete(Unit) }
        other.computer.remove()
        withTimeout(5000) { removed.await() }
        assertTrue(other.phone.removedByComputer)
        assertEquals(4001, other.computer.closeCode)
        assertEquals(4001, withTimeout(5000) { other.phone.closed.await() })
    }

    @Test fun streamFailuresSurfaceAsIOExceptions() = runBlocking {
        // The computer resets the phone's first stream (id 1) and accepts the rest.
        val link = link(onStream = { if (it.id == 1L) it.reset() else it.accept() })
        link.ready()
        val first = link.phone.openStream()
        assertEquals("stream reset", assertThrows(IOException::class.java) { first.read(ByteArray(1), 0, 1, 5000) }.message)
        // 64 more opens fill the stream limit, so a 65th is refused with too_many_streams.
        val open = (1..64).map { link.phone.openStream() }
        assertEquals("can't open a stream: too_many_streams", assertThrows(IOException::class.java) { link.phone.openStream() }.message)
        open[0].close()
        // After a local close, reads and writes throw SocketException rather than returning a
        // count.
        assertThrows(SocketException::class.java) { open[0].read(ByteArray(1), 0, 1) }
        assertThrows(SocketException::class.java) { open[0].write(ByteArray(1), 0, 1) }
        link.phone.shutdown()
        assertEquals(1000, assertThrows(SessionClosed::class.java) { link.phone.openStream() }.code)
    }
}
