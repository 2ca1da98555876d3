/*
 * Wraps an existing SSLSocket so that reads go through a BudgetInputStream tied to a
 * MessageBudget. Writes, connection setup, socket options and TLS settings are passed unchanged to
 * the inner socket. The metered stream is built on the first getInputStream call and reused after
 * that. It gets a callback that closes the inner socket. Closing this wrapper closes the inner
 * socket too, so the two share one lifecycle.
 */
package com.norverio.companion.core.e2e

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.channels.SocketChannel
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket

/**
 * SSL socket whose input stream is metered by a [MessageBudget].
 *
 * Only the input stream is metered; it is given a callback that closes the inner socket.
 * The other methods delegate to the inner socket.
 */
internal class BudgetSslSocket(
    private val inner: SSLSocket,
    private val budget: MessageBudget,
) : SSLSocket() {

    /**
     * Lazy, so the metered stream is built once, on first access, and every getInputStream call
     * returns that same instance rather than a new stream over the same inner input.
     */
    private val input: BudgetInputStream by lazy {
        createInputStream()
    }

    /**
     * Each call builds a new BudgetInputStream over the inner socket's stream with the shared
     * budget, but only the one cached in the lazy field is handed out by getInputStream. The
     * lambda gives that stream a way to close the inner socket, which ends reads and writes
     * through this wrapper as well.
     */
    fun createInputStream(): BudgetInputStream = BudgetInputStream(inner.inputStream, budget) { closeInner() }

    /**
     * Closes the inner socket directly, with the same effect as close().
     */
    fun closeInner() = inner.close()

    override fun getInputStream(): InputStream = input
    /**
     * Writes are not metered: output goes straight to the inner socket's stream.
     */
    override fun getOutputStream(): OutputStream = inner.outputStream

    override fun bind(bindpoint: SocketAddress?) = inner.bind(bindpoint)
    override fun connect(endpoint: SocketAddress?) = inner.connect(endpoint)
    override fun connect(endpoint: SocketAddress?, timeout: Int) = inner.connect(endpoint, timeout)
    override fun close() = inner.close()

    override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener) =
        inner.addHandshakeCompletedListener(listener)

    override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener) =
        inner.removeHandshakeCompletedListener(listener)

    override fun getInetAddress(): InetAddress? = inner.inetAddress
    override fun getLocalAddress(): InetAddress = inner.localAddress
    override fun getPort(): Int = inner.port
    override fun getLocalPort(): Int = inner.localPort
    override fun getRemoteSocketAddress(): SocketAddress? = inner.remoteSocketAddress
    override fun getLocalSocketAddress(): SocketAddress? = inner.localSocketAddress
    /**
     * Always null, even if the inner socket has a channel, so reads are left to the metered input
     * stream.
     */
    override fun getChannel(): SocketChannel? = null
    override fun isConnected(): Boolean = inner.isConnected
    override fun isBound(): Boolean = inner.isBound
    override fun isClosed(): Boolean = inner.isClosed
    override fun isInputShutdown(): Boolean = inner.isInputShutdown
    override fun isOutputShutdown(): Boolean = inner.isOutputShutdown
    override fun setSendBufferSize(size: Int) { inner.sendBufferSize = size }
    override fun getSendBufferSize(): Int = inner.sendBufferSize
    override fun setReceiveBufferSize(size: Int) { inner.receiveBufferSize = size }
    override fun getReceiveBufferSize(): Int = inner.receiveBufferSize
    override fun setKeepAlive(on: Boolean) { inner.keepAlive = on }
    override fun getKeepAlive(): Boolean = inner.keepAlive
    override fun setSoTimeout(timeout: Int) { inner.soTimeout = timeout }
    override fun getSoTimeout(): Int = inner.soTimeout
    override fun setSoLinger(on: Boolean, linger: Int) { inner.setSoLinger(on, linger) }
    override fun getSoLinger(): Int = inner.soLinger
    override fun setTcpNoDelay(on: Boolean) { inner.tcpNoDelay = on }
    override fun getTcpNoDelay(): Boolean = inner.tcpNoDelay

    override fun shutdownInput() { inner.shutdownInput() }
    override fun shutdownOutput() { inner.shutdownOutput() }

    override fun getSupportedCipherSuites(): Array<String> = inner.supportedCipherSuites
    override fun getEnabledCipherSuites(): Array<String> = inner.enabledCipherSuites
    override fun setEnabledCipherSuites(suites: Array<String>) { inner.enabledCipherSuites = suites }
    override fun getSupportedProtocols(): Array<String> = inner.supportedProtocols
    override fun getEnabledProtocols(): Array<String> = inner.enabledProtocols
    override fun setEnabledProtocols(protocols: Array<String>) { inner.enabledProtocols = protocols }
    override fun getSession(): SSLSession = inner.session
    override fun getHandshakeSession(): SSLSession? = inner.handshakeSession
    override fun startHandshake() { inner.startHandshake() }
    override fun setUseClientMode(mode: Boolean) { inner.useClientMode = mode }
    override fun getUseClientMode(): Boolean = inner.useClientMode
    override fun setNeedClientAuth(need: Boolean) { inner.needClientAuth = need }
    override fun getNeedClientAuth(): Boolean = inner.needClientAuth
    override fun setWantClientAuth(want: Boolean) { inner.wantClientAuth = want }
    override fun getWantClientAuth(): Boolean = inner.wantClientAuth
    override fun setEnableSessionCreation(flag: Boolean) { inner.enableSessionCreation = flag }
    override fun getEnableSessionCreation(): Boolean = inner.enableSessionCreation
    override fun getSSLParameters(): SSLParameters = inner.sslParameters
    override fun setSSLParameters(params: SSLParameters) { inner.sslParameters = params }
    /**
     * Any exception from the inner socket becomes null, so callers see no protocol instead of a
     * failure; the handshake variant below works the same way.
     */
    override fun getApplicationProtocol(): String? = runCatching { inner.applicationProtocol }.getOrNull()
    override fun getHandshakeApplicationProtocol(): String? =
        runCatching { inner.handshakeApplicationProtocol }.getOrNull()

    override fun toString(): String = "BudgetSslSocket[$inner]"
}
