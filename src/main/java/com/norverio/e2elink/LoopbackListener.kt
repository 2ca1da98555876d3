/*
 * Serves loopback TCP connections. Each request head is read under a deadline and checked for the
 * secret header; only then does the opener supply a stream, and bytes are relayed both ways. start
 * binds the port and runs acceptLoop on its own thread. acceptLoop admits sockets into the shared
 * accepted set and hands each one to serve on a separate thread. serve forwards the already-read
 * bytes and then runs pipe's two pumps. stop and closeConnections empty the set under lock and
 * close sockets after leaving it. The server field marks which accept loop is still current.
 */
package com.norverio.e2elink

import com.norverio.companion.core.e2e.E2EBytes
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Bridges loopback HTTP connections to mux streams.
 *
 * A plain [ServerSocket] enforces nothing at all, so the gate is built here,
 * on the socket:
 *
 *  - bind `127.0.0.1` only;
 *  - drop every accepted connection that does not come from loopback, and
 *    every one past [maxConnections];
 *  - reject a request whose headers do not carry the per-session secret — or
 *    that carry it twice.
 *
 * Binding localhost narrows who can *connect*; it does not authenticate. Any
 * local process can connect to a loopback port; the secret is what separates
 * the app's own callers from such a process.
 *
 * An accepted connection is handed a stream from [open] only after the secret
 * has been verified.
 *
 * Every accepted connection is tracked and closed on [stop].
 *
 * One pump thread per direction, so a half-close from the HTTP client reaches
 * the stream while the response is still coming back.
 */
class LoopbackListener(
    secret: String = LoopbackSecret.current,
    private val headDeadlineMs: Long = HEAD_DEADLINE_MS,
    private val maxConnections: Int = MAX_CONNECTIONS,
    private val open: LoopbackStreamOpener,
) {
    // UTF-8 bytes of the secret, compared against the header value.
    private val secret: ByteArray = secret.toByteArray(Charsets.UTF_8)

    /**
     * Guards server and accepted; every read or write of either happens inside synchronized(lock).
     */
    private val lock = Any()
    private var server: ServerSocket? = null
    /**
     * Sockets that were admitted and are not yet finished. Its size is checked against
     * maxConnections, and each serving thread removes its own socket when it ends.
     */
    private val accepted = HashSet<Socket>()

    /** The loopback address the listener binds, or null before [start]. */
    internal val boundAddress: InetAddress?
        get() = synchronized(lock) { server?.inetAddress }

    /** The bound loopback port, or null before [start]. */
    val port: Int?
        get() = synchronized(lock) { server?.takeUnless { it.isClosed }?.localPort }

    /**
     * Bind the loopback port and start accepting. Idempotent: a second call
     * returns the port already bound rather than racing a second [ServerSocket].
     */
    @Throws(IOException::class)
    fun start(): Int {
        synchronized(lock) {
            // A live server returns its port at once; a null or closed server falls through, and a
            // new socket is bound.
            server?.takeUnless { it.isClosed }?.let { return it.localPort }
            val socket = ServerSocket()
            try {
                socket.reuseAddress = false
                // Port 0 makes the system choose a free port, which is then returned and reported
                // by port.
                socket.bind(InetSocketAddress(LOOPBACK, 0), BACKLOG)
            } catch (e: IOException) {
                // The unbound socket is closed before rethrowing, so a failed bind leaves no open
                // descriptor and server stays unchanged.
                socket.close()
                throw e
            }
            server = socket
            // The loop receives this exact socket, so it can later tell whether it is still the
            // current server.
            thread(isDaemon = true, name = "e2e-loopback-accept") { acceptLoop(socket) }
            return socket.localPort
        }
    }

    /**
     * Stop accepting and refuse outright. Closing the server unblocks its
     * accept loop, which then exits; the live connections are closed too.
     */
    fun stop() {
        val closing: ServerSocket?
        val toClose: List<Socket>
        // Both fields are captured under the lock, but the sockets are closed afterwards, so
        // threads waiting on the lock are not held behind the closes.
        synchronized(lock) {
            closing = server
            // Clearing server makes a racing acceptLoop's server === socket test fail, so anything
            // it accepts after this is closed.
            server = null
            toClose = drainLocked()
        }
        // Closing the server makes the blocked accept throw; isClosed is then true, and the loop
        // returns.
        closing?.closeQuietly()
        toClose.forEach { it.closeQuietly() }
    }

    /**
     * Close every HTTP connection WITHOUT closing the listener, so the port
     * stays the same.
     */
    fun closeConnections() {
        // Closing a drained socket makes its pumps' reads or writes throw; the serving thread's
        // later remove finds nothing and has no effect.
        val toClose = synchronized(lock) { drainLocked() }
        toClose.forEach { it.closeQuietly() }
    }

    /**
     * Admits a connection only while [socket] is still the server, under the
     * connection cap and from loopback; anything else is closed here. Each
     * admitted connection is served on its own thread, where the secret is
     * checked once the head has arrived.
     */
    private fun acceptLoop(socket: ServerSocket) {
        while (true) {
            val connection = try {
                socket.accept()
            } catch (_: IOException) {
                // A closed server is the only way out of the loop, which is how stop ends it.
                if (socket.isClosed) return
                // A failed accept on a server that is still open is retried.
                Thread.sleep(ACCEPT_RETRY_MS)
                continue
            }
            // All checks and the add run under one lock, so the count and the insert cannot race.
            // Because add comes last, it only runs when the rest pass. With 128 tracked sockets,
            // the 129th is closed.
            val admitted = synchronized(lock) {
                server === socket &&
                    accepted.size < maxConnections &&
                    connection.inetAddress.isLoopbackAddress &&
                    accepted.add(connection)
            }
            if (!admitted) {
                connection.closeQuietly()
                continue
            }
            // The finally removes and closes the socket on every exit from serve, including its
            // early returns.
            thread(isDaemon = true, name = "e2e-loopback-connection") {
                try {
                    serve(connection)
                } finally {
                    synchronized(lock) { accepted.remove(connection) }
                    connection.closeQuietly()
                }
            }
        }
    }

    /** Snapshots and clears the tracked connections; the caller holds [lock]. */
    private fun drainLocked(): List<Socket> = accepted.toList().also { accepted.clear() }

    private fun serve(connection: Socket) {
        // A null head, from timeout, end of input, oversize or an I/O error, ends serve with
        // nothing relayed.
        val head = readHead(connection) ?: return
        // Only the head bytes, up to headLength, are searched; any body bytes read alongside are
        // excluded.
        if (!carriesSecret(head.bytes, head.headLength, secret)) return
        val stream = try {
            // readHead left soTimeout at the remaining deadline; zero makes relay reads block
            // without a limit.
            connection.soTimeout = 0
            connection.tcpNoDelay = true
            // If the opener throws, the connection is dropped without any reply.
            open.open()
        } catch (_: Exception) {
            return
        }
        try {
            // This writes length, not headLength, so body bytes that arrived with the head are
            // forwarded too.
            stream.write(head.bytes, 0, head.length)
        } catch (_: Exception) {
            // The stream is already open here, so it is reset before giving up.
            stream.reset()
            return
        }
        pipe(connection, stream)
    }

    /**
     * Read only the request head, within [headDeadlineMs], so the secret is
     * verified before the relay opens.
     */
    private fun readHead(connection: Socket): Head? {
        // One absolute deadline covers every read, so a client cannot stretch the head out over
        // many slow reads.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(headDeadlineMs)
        // The four bytes of room past the limit let a read that crosses the limit still reveal a
        // terminator; its end is then compared with the limit.
        val head = ByteArray(MAXIMUM_HEAD_BYTES + 4)
        var count = 0
        try {
            val input = connection.getInputStream()
            while (true) {
                // Remaining milliseconds are computed before each read. For example, with a 2000
                // ms deadline and 1500 ms gone, the next read gets a 500 ms soTimeout; expiry
                // throws an IOException, which yields null.
                val remaining = (deadline - System.nanoTime()) / 1_000_000
                if (remaining <= 0) return null
                connection.soTimeout = remaining.toInt().coerceAtLeast(1)
                // Earlier checks keep at least four free bytes here, so a result of -1 means the
                // client ended its input.
                val read = input.read(head, count, head.size - count)
                if (read <= 0) return null
                // Scanning resumes three bytes back, so a terminator split across reads is found.
                // If a read ends "\r\n\r" with count 100, from becomes 97; the next "\n" brings
                // count to 101, and headEnd returns 101.
                val from = (count - 3).coerceAtLeast(0)
                count += read
                val end = headEnd(head, from, count)
                if (end != null) {
                    // A head past MAXIMUM_HEAD_BYTES is refused and never
                    // reaches the relay.
                    return if (end <= MAXIMUM_HEAD_BYTES) Head(head, end, count) else null
                }
                // When the limit is reached with no terminator, the head is refused.
                if (count >= MAXIMUM_HEAD_BYTES) return null
            }
        } catch (_: IOException) {
            return null
        }
    }

    /** The request head, plus whatever body bytes arrived with it. */
    class Head(
        val bytes: ByteArray,
        val headLength: Int,
        val length: Int,
    )

    /**
     * Copy both directions until each side ends. A failing pump tears both
     * sides down, at most once; otherwise the stream is closed after both
     * pumps finish.
     */
    private fun pipe(connection: Socket, stream: LoopbackStream) {
        /**
         * Shared by both pumps, so only the first failure tears down the stream and socket.
         */
        val torn = AtomicBoolean(false)
        /**
         * Client-to-stream runs on a new thread while this thread copies stream-to-client, so the
         * response can flow while the request is still being sent.
         */
        val upward = thread(isDaemon = true, name = "e2e-loopback-up") {
            if (!pumpToStream(connection, stream)) abort(torn, stream, connection)
        }
        if (!pumpFromStream(stream, connection)) abort(torn, stream, connection)
        /**
         * Waiting for the upward pump keeps the stream open until that pump has stopped writing to
         * it.
         */
        upward.join()
        /**
         * If torn is set, abort has already reset the stream, so close runs only when neither pump
         * failed.
         */
        if (!torn.get()) stream.close()
    }

    private fun abort(torn: AtomicBoolean, stream: LoopbackStream, connection: Socket) {
        // compareAndSet lets exactly one caller through; a second failure, often caused by the
        // first teardown, does nothing.
        if (torn.compareAndSet(false, true)) {
            stream.reset()
            // Closing the socket unblocks the other pump's read or write, so both threads end.
            connection.closeQuietly()
        }
    }

    private fun pumpToStream(connection: Socket, stream: LoopbackStream): Boolean {
        return try {
            val input = connection.getInputStream()
            val buffer = ByteArray(READ_CHUNK)
            while (true) {
                val read = input.read(buffer)
                // A -1 means the client has half-closed or closed; finish then marks the end of
                // the request on the stream.
                if (read < 0) break
                stream.write(buffer, 0, read)
            }
            stream.finish()
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun pumpFromStream(stream: LoopbackStream, connection: Socket): Boolean {
        return try {
            val output = connection.getOutputStream()
            val buffer = ByteArray(READ_CHUNK)
            while (true) {
                // A -1 from the stream marks the end of the response.
                val read = stream.read(buffer, 0, buffer.size)
                if (read < 0) break
                output.write(buffer, 0, read)
                // Each chunk is flushed at once, so response bytes are not held back in the socket
                // stream.
                output.flush()
            }
            // This half-closes the socket so the client sees the response end, while the upward
            // pump may still be reading.
            connection.shutdownOutput()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Number of connections currently tracked. */
    internal val acceptedCount: Int
        get() = synchronized(lock) { accepted.size }

    companion object {
        /** Header name the per-session secret rides under, lowercased. */
        private const val HEADER = "x-omb-loopback"

        /** A request head larger than this is refused rather than relayed. */
        const val MAXIMUM_HEAD_BYTES = 16_384

        /** How long a connection gets to deliver a verifiable head. */
        const val HEAD_DEADLINE_MS = 2_000L

        /** Ceiling on concurrent connections. */
        const val MAX_CONNECTIONS = 128

        /** Sleep between accept attempts after a transient I/O error. */
        private const val ACCEPT_RETRY_MS = 100L

        /** 127.0.0.1, built from its bytes so no resolver is involved. */
        private val LOOPBACK: InetAddress = InetAddress.getByAddress(
            "localhost",
            byteArrayOf(127, 0, 0, 1),
        )

        private const val BACKLOG = 64
        private const val READ_CHUNK = 65_507

        /**
         * Only IOException is swallowed; any other exception from close still propagates.
         */
        private fun Closeable.closeQuietly() {
            try {
                close()
            } catch (_: IOException) {
            }
        }

        /**
         * Index just past the terminating CRLFCRLF, or null if the head has not
         * ended within [from, until). Callers rescan a few bytes behind the
         * recorded end to catch a terminator that straddled a read boundary.
         */
        fun headEnd(bytes: ByteArray, from: Int = 0, until: Int = bytes.size): Int? {
            var i = from
            // The test i + 4 <= until keeps the four-byte window inside the range. With from 0 and
            // until 10, positions 0 to 6 are checked.
            while (i + 4 <= until) {
                if (
                    bytes[i] == '\r'.code.toByte() &&
                    bytes[i + 1] == '\n'.code.toByte() &&
                    bytes[i + 2] == '\r'.code.toByte() &&
                    bytes[i + 3] == '\n'.code.toByte()
                ) {
                    return i + 4
                }
                i += 1
            }
            return null
        }

        /**
         * Whether the request head delivers [secret] under the loopback
         * header name, exactly once.
         *
         * Only that header counts: the secret arriving anywhere else in the
         * head is not a success. A head carrying the header twice fails, and
         * the value is compared in constant time.
         */
        fun carriesSecret(head: ByteArray, length: Int, secret: ByteArray): Boolean {
            // Only the first length bytes are decoded, so body bytes never count as header lines.
            val header = String(head, 0, length, Charsets.UTF_8)
            // Dropping the first line skips the request line. Blank lines left by the terminator
            // have no colon, so they are dropped as well.
            val values = header.split("\r\n")
                .drop(1)
                .mapNotNull { line ->
                    val colon = line.indexOf(':')
                    if (colon < 0) return@mapNotNull null
                    // The name is trimmed and lowercased, so a caller sending HEADER_NAME's
                    // "X-OMB-Loopback" matches HEADER.
                    val name = line.substring(0, colon).trim(' ', '\t').lowercase()
                    if (name != HEADER) return@mapNotNull null
                    line.substring(colon + 1).trim(' ', '\t').toByteArray(Charsets.UTF_8)
                }
            // Exactly one value must be present. No header fails, and two headers with the correct
            // value give a size of 2 and also fail.
            return values.size == 1 && E2EBytes.constantTimeEquals(values[0], secret)
        }
    }
}
