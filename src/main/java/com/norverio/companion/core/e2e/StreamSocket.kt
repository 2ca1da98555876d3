/*
 * Adapts a Socket to a single E2EStream: connect asks the opener for a stream, and the anonymous
 * input and output streams forward reads and writes to it, with each read passing the current read
 * timeout. All state sits in volatile fields. The connected() check guards each I/O path, so
 * getInputStream and getOutputStream throw SocketException until connect has succeeded and after
 * close. Closing the socket, or either of its streams, closes the underlying stream once. Shutdown
 * and other queries combine local flags with what the stream reports.
 */
package com.norverio.companion.core.e2e

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.nio.channels.SocketChannel

/**
 * A [Socket] backed by one [E2EStream] opened through an [E2EStreamOpener]. Reads and writes go
 * to the stream; socket options are only stored and have no effect on it.
 */
class StreamSocket(
    private val opener: E2EStreamOpener,
) : Socket() {

    private val input = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            // A negative count from the array read means end of stream; masking with 0xff keeps
            // byte 0xFF as 255 so it is not confused with -1.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Comparing length with buffer.size - offset avoids overflow in offset + length; for
            // example, offset 4 and length 8 on a 10-byte buffer give 8 > 6 and throw.
            if (offset < 0 || length < 0 || length > buffer.size - offset) throw IndexOutOfBoundsException()
            // timeoutMs is read on each call, so setSoTimeout applies to every later read.
            return connected().read(buffer, offset, length, timeoutMs)
        }
        // Before connect this returns 0 instead of throwing.
        override fun available(): Int = stream?.available() ?: 0
        // Closing either stream closes the whole socket, output included.
        override fun close() = this@StreamSocket.close()
    }

    private val output = object : OutputStream() {
        // Only the low 8 bits of b are written.
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            if (offset < 0 || length < 0 || length > buffer.size - offset) throw IndexOutOfBoundsException()
            connected().write(buffer, offset, length)
        }
        override fun close() = this@StreamSocket.close()
    }

    /**
     * Set once by a successful connect; non-null means connected and bound.
     */
    @Volatile private var stream: E2EStream? = null
    @Volatile private var remote: InetSocketAddress? = null
    @Volatile private var timeoutMs = 0
    @Volatile private var closed = false
    @Volatile private var inputShut = false
    @Volatile private var outputShut = false

    /** Socket options are stored only; they have no effect on the stream. */
    @Volatile private var noDelay = true
    @Volatile private var receiveBuffer = 256 * 1024
    @Volatile private var sendBuffer = 256 * 1024
    /**
     * -1 means linger is off.
     */
    @Volatile private var linger = -1
    @Volatile private var keepAlive = false

    private fun connected(): E2EStream {
        // Closed is checked first, so a socket that connected and was then closed reports
        // "closed".
        if (closed) throw SocketException("Socket is closed")
        return stream ?: throw SocketException("Socket is not connected")
    }

    /**
     * A timeout of 0 selects DEFAULT_CONNECT_TIMEOUT_MS in the overload below.
     */
    override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)

    override fun connect(endpoint: SocketAddress, timeout: Int) {
        if (closed) throw SocketException("Socket is closed")
        if (stream != null) throw SocketException("already connected")
        // The address is only recorded for the getters; the opener is given nothing but the
        // timeout.
        val address = endpoint as? InetSocketAddress ?: throw IllegalArgumentException("unsupported address")
        val opened = try {
            // For example, connect(addr, 0) or a negative timeout passes 10000 ms to the opener.
            opener.openStream(if (timeout > 0) timeout else DEFAULT_CONNECT_TIMEOUT_MS)
        } catch (e: ConnectException) {
            // This clause must precede the IOException clause because ConnectException is an
            // IOException; without it, it would be wrapped again.
            throw e
        } catch (e: IOException) {
            // Any other I/O failure is reported as a ConnectException.
            throw ConnectException("couldn't open an encrypted stream: ${e.message}").apply { initCause(e) }
        }
        // close() may run during openStream while stream is still null, so it cannot close the new
        // stream; this closes it instead.
        if (closed) { opened.close(); throw SocketException("Socket is closed") }
        // remote is written before stream, so anyone who sees isConnected true also sees the
        // address.
        remote = address
        stream = opened
    }

    /**
     * Binding does nothing; isBound follows the stream.
     */
    override fun bind(bindpoint: SocketAddress?) = Unit

    override fun close() {
        if (closed) return
        closed = true
        stream?.close()
    }

    override fun getInputStream(): InputStream { connected(); if (inputShut) throw SocketException("Socket input is shutdown"); return input }
    override fun getOutputStream(): OutputStream { connected(); if (outputShut) throw SocketException("Socket output is shutdown"); return output }
    override fun getChannel(): SocketChannel? = null

    override fun shutdownInput() { connected(); inputShut = true; stream?.shutdownInput() }
    /**
     * finish is called on the stream so it can end output; isOutputShutdown also turns true after
     * a reset of the stream.
     */
    override fun shutdownOutput() { connected(); outputShut = true; stream?.finish() }

    override fun getInetAddress(): InetAddress? = remote?.address
    override fun getPort(): Int = remote?.port ?: 0
    /**
     * No local socket exists, so the loopback address and port -1 are reported.
     */
    override fun getLocalAddress(): InetAddress = InetAddress.getLoopbackAddress()
    override fun getLocalPort(): Int = -1
    override fun getRemoteSocketAddress(): SocketAddress? = remote
    override fun getLocalSocketAddress(): SocketAddress? = null
    override fun isConnected(): Boolean = stream != null
    override fun isClosed(): Boolean = closed
    override fun isBound(): Boolean = stream != null
    override fun isInputShutdown(): Boolean = inputShut || stream?.isInputDone() == true
    override fun isOutputShutdown(): Boolean = outputShut || stream?.isReset() == true

    override fun getSoTimeout(): Int = timeoutMs
    override fun setSoTimeout(timeout: Int) {
        // 0 is accepted and stored as is.
        if (timeout < 0) throw IllegalArgumentException("timeout can't be negative")
        timeoutMs = timeout
    }

    override fun getTcpNoDelay(): Boolean = noDelay
    override fun setTcpNoDelay(on: Boolean) { noDelay = on }
    override fun getReceiveBufferSize(): Int = receiveBuffer
    override fun setReceiveBufferSize(size: Int) { receiveBuffer = size }
    override fun getSendBufferSize(): Int = sendBuffer
    override fun setSendBufferSize(size: Int) { sendBuffer = size }
    override fun getSoLinger(): Int = linger
    /**
     * Turning linger off discards the value: setSoLinger(false, 5) makes getSoLinger() return -1.
     */
    override fun setSoLinger(on: Boolean, linger: Int) { this.linger = if (on) linger else -1 }
    override fun getKeepAlive(): Boolean = keepAlive
    override fun setKeepAlive(on: Boolean) { keepAlive = on }

    override fun toString(): String = "StreamSocket[stream=${stream?.id}]"

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
    }
}
