package com.norverio.companion.core.e2e

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * A [SocketFactory] whose sockets are [StreamSocket]s: each connection is one E2E stream opened
 * through [opener]. The unconnected form is the one OkHttp uses; the others connect at once.
 */
class StreamSocketFactory(private val opener: E2EStreamOpener) : SocketFactory() {
    override fun createSocket(): Socket = StreamSocket(opener)

    override fun createSocket(host: String, port: Int): Socket =
        connected(InetSocketAddress.createUnresolved(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        connected(InetSocketAddress.createUnresolved(host, port))

    override fun createSocket(host: InetAddress, port: Int): Socket = connected(InetSocketAddress(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        connected(InetSocketAddress(address, port))

    private fun connected(address: InetSocketAddress): Socket = StreamSocket(opener).apply { connect(address) }
}
