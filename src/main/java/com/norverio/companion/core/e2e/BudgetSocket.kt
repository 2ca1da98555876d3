/*
 * Makes a Socket whose input is charged to a MessageBudget while the overridden socket operations
 * go to the wrapped inner socket. BudgetSocketFactory hands these out, so metering applies to
 * whatever client reads the returned socket. Only reads through getInputStream are counted, and
 * going over budget closes inner.
 */
package com.norverio.companion.core.e2e

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.nio.channels.SocketChannel

/**
 * A [Socket] that delegates every method to [inner] but meters its input through [budget].
 * Running over the budget closes [inner].
 */
internal class BudgetSocket(private val inner: Socket, private val budget: MessageBudget) :
    Socket() {
    // The metered stream is created on first use.
    private val input: BudgetInputStream by lazy {
        // Kotlin's default lazy is synchronized, so concurrent first callers still share one
        // metered wrapper.
        openInputStream()
    }

    /**
     * Each call builds a new wrapper over inner's stream. Its callback closes inner, so a read
     * past the budget tears down the transport before the budget's IOException reaches the reader.
     */
    fun openInputStream(): BudgetInputStream = BudgetInputStream(inner.getInputStream(), budget) { closeInner() }

    fun closeInner() = inner.close()

    /**
     * Hands out the cached wrapper, so every reader of this method goes through the same metering.
     */
    override fun getInputStream(): InputStream = input

    override fun bind(bindpoint: SocketAddress?) = inner.bind(bindpoint)

    override fun close() = inner.close()

    override fun connect(endpoint: SocketAddress?) = inner.connect(endpoint)

    override fun connect(endpoint: SocketAddress?, timeout: Int) = inner.connect(endpoint, timeout)

    /**
     * Reporting no channel leaves callers only the stream API, where reads are counted.
     */
    override fun getChannel(): SocketChannel? = null

    override fun getInetAddress(): InetAddress? = inner.inetAddress

    override fun getKeepAlive(): Boolean = inner.keepAlive

    override fun getLocalAddress(): InetAddress = inner.getLocalAddress()

    override fun getLocalPort(): Int = inner.localPort

    override fun getLocalSocketAddress(): SocketAddress? = inner.localSocketAddress

    /**
     * Writes go straight to inner and are not charged to the budget.
     */
    override fun getOutputStream(): OutputStream = inner.getOutputStream()

    override fun getPort(): Int = inner.getPort()

    override fun getReceiveBufferSize(): Int = inner.receiveBufferSize

    override fun getRemoteSocketAddress(): SocketAddress? = inner.remoteSocketAddress

    override fun getSendBufferSize(): Int = inner.sendBufferSize

    override fun getSoLinger(): Int = inner.getSoLinger()

    override fun getSoTimeout(): Int = inner.getSoTimeout()

    override fun getTcpNoDelay(): Boolean = inner.getTcpNoDelay()

    override fun isBound(): Boolean = inner.isBound()

    override fun isClosed(): Boolean = inner.isClosed()

    override fun isConnected(): Boolean = inner.isConnected()

    override fun isInputShutdown(): Boolean = inner.isInputShutdown()

    override fun isOutputShutdown(): Boolean = inner.isOutputShutdown()

    override fun setKeepAlive(on: Boolean) = inner.setKeepAlive(on)

    override fun setReceiveBufferSize(size: Int) = inner.setReceiveBufferSize(size)

    override fun setSendBufferSize(size: Int) = inner.setSendBufferSize(size)

    override fun setSoLinger(on: Boolean, linger: Int) = inner.setSoLinger(on, linger)

    override fun setSoTimeout(timeout: Int) = inner.setSoTimeout(timeout)

    override fun setTcpNoDelay(on: Boolean) = inner.setTcpNoDelay(on)

    override fun shutdownInput() = inner.shutdownInput()

    override fun shutdownOutput() = inner.shutdownOutput()

    override fun toString(): String = "BudgetSocket[$inner]"
}
