package com.norverio.companion.core.e2e

/** A route a link can take, with its display label. */
enum class E2ERoute(val label: String) {
    WIFI("Wi-Fi"),
    TAILSCALE("Tailscale"),
    /**
     * The direct lane takes its route from its caller; the relay lane always uses RELAY.
     */
    RELAY("Relay"),
}
