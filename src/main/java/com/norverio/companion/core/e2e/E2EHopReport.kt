package com.norverio.companion.core.e2e

/** Per-hop snapshot of an end-to-end connection attempt. */
data class E2EHopReport(
    val phone: Hop = Hop(Mark.OK, "online"),
    val wifi: Hop = Hop(Mark.NOT_TRIED, ""),
    val tailscale: Hop = Hop(Mark.NOT_TRIED, ""),
    val relay: Hop = Hop(Mark.NOT_TRIED, ""),
    val computer: Hop = Hop(Mark.NOT_TRIED, ""),
    val closeCode: Int? = null,
    val sessionId: String? = null,
    val relayWaiting: Boolean = false,
) {
    enum class Mark { OK, FAILED, NOT_TRIED }

    data class Hop(val mark: Mark, val detail: String)

    /** Routes already attempted, in order: failed Wi-Fi and Tailscale hops, then the relay once it is no longer waiting. */
    val tried: List<E2ERoute>
        get() = buildList {
            /**
             * Only failed hops are listed here, so an OK Wi-Fi or Tailscale hop is left out.
             */
            if (wifi.mark == Mark.FAILED) add(E2ERoute.WIFI)
            if (tailscale.mark == Mark.FAILED) add(E2ERoute.TAILSCALE)
            /**
             * Counts the relay whether it succeeded or failed, but not while relayWaiting is set.
             */
            if (relay.mark != Mark.NOT_TRIED && !relayWaiting) add(E2ERoute.RELAY)
        }
}
