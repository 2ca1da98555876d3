package com.norverio.appwebview.core

/**
 * Fixed names of the generated-app runtime that the Android host shares
 * with the web host page, kept free of android.* so they can be tested
 * on the JVM.
 */
object AppWebHost {
    /** WebView profile name used for generated apps. */
    const val PROFILE = "mausbot-chat-apps"

    /** Virtual asset domain the host page is served from. */
    const val DOMAIN = "appassets.androidplatform.net"

    /** Fixed path of the host page inside the `/app/` asset prefix. */
    const val PATH = "/app/app-host.html"

    const val URL = "https://$DOMAIN$PATH"

    /** The only bridge origin: the host page, served over https. */
    const val ORIGIN = "https://$DOMAIN"

    /** Name of the JS bridge object injected into the host page. */
    const val BRIDGE = "appHost"

    /** Push frame the host delivers on every engagement. */
    fun engagedMessage(atMillis: Long): String =
        """{"v":1,"call":"engaged","args":[$atMillis]}"""

    /**
     * Cap of an incoming control message, counted in UTF-16 units as JS
     * strings are; larger messages are dropped.
     */
    const val MAX_MESSAGE_CHARS = 1_100_000

    /**
     * Accept policy for one bridge message: only main-frame messages from
     * the host page origin (scheme, host, default port) count.
     */
    fun accepts(isMainFrame: Boolean, scheme: String?, host: String?, port: Int): Boolean =
        isMainFrame && scheme == "https" && host == DOMAIN && port == -1

    /**
     * Ingress gate for a bridge message's data. `null` = missing or over
     * the limit; drop silently.
     */
    fun messageText(data: String?): String? = data.takeIf { it != null && it.length <= MAX_MESSAGE_CHARS }
}
