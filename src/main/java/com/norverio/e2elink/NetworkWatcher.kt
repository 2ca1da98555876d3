/*
 * Tracks the system's default network through one ConnectivityManager callback and turns its
 * events into a boolean report for the host. start stores the report and registers the callback;
 * stop clears the report and unregisters it. Callbacks update current and transports under a lock
 * on the watcher. They report only real changes: a new network, a transport change on the current
 * network, or loss of the current network.
 */
package com.norverio.e2elink

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.annotation.RequiresPermission

/**
 * Watches the default network and reports its changes: true when a network
 * becomes available or its transports change, false when it is lost.
 *
 * "online" means the system has an active default network — not that the relay
 * is reachable — so a captive portal reads as online until the dial fails.
 */
class NetworkWatcher(context: Context) {

    /**
     * getSystemService may return null, so every use goes through a safe call, and a missing
     * manager turns start and stop into no-ops.
     */
    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * Set by start and cleared by stop; callbacks arriving after stop find it null and report
     * nothing.
     */
    private var report: ((Boolean) -> Unit)? = null
    /**
     * Last default network seen and its transports; both change only under synchronized(this)
     * inside the callbacks.
     */
    private var current: Network? = null
    private var transports: Set<Int> = emptySet()

    /**
     * The system considers a default network active right now. Assumes online
     * when the query itself fails.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun online(): Boolean =
        runCatching { connectivity?.activeNetwork != null }.getOrDefault(true)

    /**
     * Register once. Reports offline immediately when there is no active
     * network, then every change. A host that cannot register still runs; it
     * just never learns about networks.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun start(onChange: (Boolean) -> Unit) {
        report = onChange
        // The callback fires only when a network appears, so an offline start would otherwise
        // never be reported.
        if (!online()) onChange(false)
        try {
            connectivity?.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            // Best-effort: a refused registration degrades, not dies.
        }
    }

    fun stop() {
        report = null
        try {
            connectivity?.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
            // Already unregistered, or never registered.
        }
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Only the DEFAULT network's state reaches a callback registered this
        // way.

        override fun onAvailable(network: Network) {
            val changed = synchronized(this@NetworkWatcher) {
                // Repeated onAvailable calls for the same network report nothing; only a different
                // network triggers true.
                val new = network != current
                current = network
                new
            }
            if (changed) report?.invoke(true)
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only Wi-Fi, cellular, Ethernet and VPN are compared, so changes in other
            // capabilities are never reported.
            val found = TRANSPORTS.filter(caps::hasTransport).toSet()
            val changed = synchronized(this@NetworkWatcher) {
                // transports is overwritten even for a network other than current, but only a
                // change on current is reported.
                val changed = network == current && found != transports
                transports = found
                changed
            }
            if (changed) report?.invoke(true)
        }

        /** Without this the host thinks it is on a network it last heard about. */
        override fun onLost(network: Network) {
            val changed = synchronized(this@NetworkWatcher) {
                // Loss of an older, non-current network is ignored, so it cannot mark the host
                // offline.
                val lost = network == current
                if (lost) {
                    current = null
                }
                lost
            }
            if (changed) report?.invoke(false)
        }
    }

    private companion object {
        val TRANSPORTS = listOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_VPN,
        )
    }
}
