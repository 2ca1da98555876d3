package com.norverio.companion.core.e2e

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * Resolves only the end-to-end host this session dialed; any other name fails before a
 * socket is chosen.
 *
 * Host names come from `E2EDns.hostName(descriptor)`.
 */
class E2EDns(private val host: String) : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Host names compare case-insensitively, as DNS names do.
        if (!hostname.equals(host, ignoreCase = true)) {
            throw UnknownHostException("not an end-to-end host: $hostname")
        }
        // A fixed, non-routable placeholder answer.
        return listOf(InetAddress.getByAddress(host, PLACEHOLDER))
    }

    companion object {
        /** The suffix `.invalid` is reserved by RFC 6761 and can never be delegated. */
        const val SUFFIX = ".e2e.invalid"

        private val PLACEHOLDER = byteArrayOf(192.toByte(), 0.toByte(), 2.toByte(), 1.toByte())

        /** Derived from the host id, or from the key id when there is none. */
        fun hostName(descriptor: E2EDescriptor): String {
            // The host id wins when present; the key id is used only when it is null.
            val base = descriptor.hostId ?: descriptor.keyId
            // The result has the shape "h-<hex of id>.e2e.invalid".
            return "h-${E2EBytes.hex(base)}$SUFFIX"
        }
    }
}
