package com.norverio.appwebview.core

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The deny-by-default per-request decision of one generated-app runtime
 * session; the platform layer only adapts it onto its engine's
 * resource-intercept callback.
 *
 * Only the one host-page URL (exact path, no query or fragment) may be
 * served as a main-frame document, and only once per policy instance.
 * Every other main-frame or navigation request is aborted. Remaining
 * requests pass only for `blob:`, `data:`, `about:` or an https origin
 * that is on the allowlist.
 */
class AppWebRequestPolicy(connect: List<String>, resources: List<String>) {
    enum class Decision {
        /** The host page: serve the bundled local asset. */
        HOST_PAGE,

        /** Allowed; the platform layer may add further checks. */
        PASS,

        /** Deny, no body. */
        REFUSE,

        /** Deny a navigation request. */
        ABORT_NAVIGATION,
    }

    /** The https origins of the allowlist. */
    private val allowed: List<AppWebOrigins.Origin> =
        AppWebOrigins.origins(connect, resources)
            .mapNotNull(AppWebOrigins::parse)
            .filter { it.scheme == "https" }
    /**
     * `compareAndSet` lets only one caller win, even concurrently. Later host page loads fall
     * through to `ABORT_NAVIGATION`.
     */
    private val hostPageServed = AtomicBoolean(false)

    /** Origin allowlist gate only — nothing else is ever allowed. */
    fun allows(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // These schemes pass without any allowlist check.
        if (scheme == "blob" || scheme == "data" || scheme == "about") return true
        if (scheme != "https") return false
        if (uri.rawUserInfo != null) return false
        // A trailing-dot name like `api.example.com.` compares as `api.example.com`.
        val host = uri.host?.lowercase()?.removeSuffix(".") ?: return false
        // Refused even if the allowlist covers it, e.g. `*.androidplatform.net`. The asset domain
        // is reachable only via `HOST_PAGE`.
        if (host == AppWebHost.DOMAIN) return false // the asset domain itself, any path
        // Maps both the default port and an explicit 443 to null, matching `parse()`, which strips
        // 443.
        val port = uri.port.takeUnless { it == -1 || it == 443 }
        // A wildcard `*.example.com` matches `a.example.com` but not `example.com` itself.
        return allowed.any { allow ->
            allow.port == port && if (allow.wildcard) host.endsWith(".${allow.host}") else host == allow.host
        }
    }

    /**
     * Full per-request decision; [headers] are the request headers the
     * platform's engine exposes. The host page is served at most once per
     * policy instance.
     */
    fun decide(url: String, isMainFrame: Boolean, headers: Map<String, String>?): Decision {
        // Main-frame requests count as navigation even without headers, so a repeated host page
        // load is aborted.
        val navigation = isMainFrame || isNavigation(headers)
        if (isMainFrame && isHostPage(url) && hostPageServed.compareAndSet(false, true)) {
            return Decision.HOST_PAGE
        }
        // Navigations are aborted even when the origin is allowlisted.
        if (navigation) return Decision.ABORT_NAVIGATION
        return if (allows(url)) Decision.PASS else Decision.REFUSE
    }

    companion object {
        /** The exact host page URL: scheme + authority + path, no userinfo, query or fragment. */
        fun isHostPage(url: String): Boolean {
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            // Case-sensitive comparison, unlike `allows()`. An uppercase scheme or host is not the
            // host page.
            return uri.scheme == "https" &&
                uri.rawUserInfo == null &&
                uri.host == AppWebHost.DOMAIN &&
                uri.port == -1 &&
                uri.rawPath == AppWebHost.PATH &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        }

        /**
         * Document request = `Upgrade-Insecure-Requests` present, or the
         * `Accept` value containing `text/html` case-insensitively. Header
         * names are compared lowercased; on duplicates the last one wins.
         */
        fun isNavigation(headers: Map<String, String>?): Boolean {
            if (headers.isNullOrEmpty()) return false
            // If two names differ only in case, the later one in map iteration order wins.
            val lowered = headers.mapKeys { it.key.lowercase() }
            if ("upgrade-insecure-requests" in lowered) return true
            val accept = lowered["accept"] ?: return false
            return accept.trim().contains("text/html", ignoreCase = true)
        }
    }
}
