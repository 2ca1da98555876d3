/*
 * Builds TLS sockets through a delegate factory and wraps each one in a BudgetSslSocket that
 * shares this factory's single MessageBudget. Only the overload that layers TLS over an existing
 * socket also sets the SNI server name before wrapping.
 */
package com.norverio.companion.core.e2e

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * [SSLSocketFactory] whose every socket is a [BudgetSslSocket].
 *
 * The SNI host name is applied only for a host that contains a letter and no ':'.
 */
class BudgetSslSocketFactory(
    private val delegate: SSLSocketFactory,
    private val budget: MessageBudget,
) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(): Socket = wrap(delegate.createSocket())

    override fun createSocket(host: String, port: Int): Socket = wrap(delegate.createSocket(host, port))

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress?,
        localPort: Int,
    ): Socket = wrap(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = wrap(delegate.createSocket(host, port))

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int,
    ): Socket = wrap(delegate.createSocket(address, port, localAddress, localPort))

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        named(delegate.createSocket(s, host, port, autoClose), host)

    private fun named(socket: Socket, host: String): Socket {
        val ssl = socket as SSLSocket
        val hasLetter = host.any { Character.isLetter(it) }
        if (hasLetter && !host.contains(':')) {
            // If SNIHostName rejects the name or the parameters can't be applied, the error is
            // dropped and the socket is still wrapped, without SNI.
            runCatching {
                val params = ssl.sslParameters
                params.serverNames = listOf(SNIHostName(host))
                // Writing the parameters back through the setter makes the socket use the new
                // server names.
                ssl.sslParameters = params
            }
        }
        return wrap(ssl)
    }

    /**
     * Throws ClassCastException if the delegate returns a socket that is not an SSLSocket.
     */
    private fun wrap(socket: Socket): Socket = BudgetSslSocket(socket as SSLSocket, budget)
}
