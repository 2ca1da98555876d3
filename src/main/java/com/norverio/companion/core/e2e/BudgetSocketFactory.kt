package com.norverio.companion.core.e2e

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * A [SocketFactory] that wraps an existing factory and hands out budget-metered sockets.
 * The delegate factory keeps owning how the connection is made.
 */
class BudgetSocketFactory(
    private val delegate: SocketFactory,
    private val budget: MessageBudget,
) : SocketFactory() {
    /**
     * Every socket made here charges the same MessageBudget object, whichever overload built it.
     */
    override fun createSocket(host: String, port: Int): Socket =
        BudgetSocket(delegate.createSocket(host, port), budget)

    /**
     * The unconnected form is still wrapped, and a later connect on the wrapper reaches the
     * delegate's socket.
     */
    override fun createSocket(): Socket = BudgetSocket(delegate.createSocket(), budget)

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        BudgetSocket(delegate.createSocket(host, port, localHost, localPort), budget)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        BudgetSocket(delegate.createSocket(host, port), budget)

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int,
    ): Socket = BudgetSocket(delegate.createSocket(address, port, localAddress, localPort), budget)
}
