package com.norverio.companion.core.e2e

/**
 * Why a link has no channel, as the user is told. [classify] reads it from a failed race;
 * problems that [stopsRetrying] hold the link until a new token or a retry clears them.
 */
enum class E2EConnectionProblem(
    val stopsRetrying: Boolean = false,
    /** How long a disconnection lasts before this problem is shown. */
    val showAfterMs: Long = ConnectionStatusPresenter.PROBLEM_AFTER_MS,
) {
    /** The relay answered but the computer is not on it. */
    COMPUTER_ASLEEP,
    PHONE_OFFLINE,
    RELAY_UNREACHABLE,

    /** The computer offers no relay to this phone, and no direct route answered. */
    WIFI_AND_TAILSCALE_ONLY,

    /** The computer answered but did not prove the pinned key. */
    CANNOT_VERIFY(stopsRetrying = true),

    /** The computer removed this phone. */
    REMOVED(stopsRetrying = true),
    UPDATE_REQUIRED(stopsRetrying = true),

    /** A busy relay asks to be left alone for a while, so it shows later than the others. */
    RELAY_BUSY(showAfterMs = ConnectionStatusPresenter.BUSY_AFTER_MS),

    /** A relay is offered but was not dialed this time (held back or the app is away). */
    NO_RELAY_NOW,

    /** The relay carried the handshake but the computer did not confirm this phone. */
    UNCONFIRMED(stopsRetrying = true),
    ;

    /** One sentence about the problem, naming the computer as [subject]. */
    fun line(subject: String): String = when (this) {
        COMPUTER_ASLEEP -> "The relay can’t find $subject; it may be asleep."
        PHONE_OFFLINE -> "This phone is offline, so it can’t reach $subject."
        RELAY_UNREACHABLE -> "Can’t reach $subject right now."
        WIFI_AND_TAILSCALE_ONLY -> "Only Wi-Fi and Tailscale reach $subject, and neither answered."
        CANNOT_VERIFY -> "Couldn’t verify $subject; pair again."
        REMOVED -> "This phone was removed from $subject."
        UPDATE_REQUIRED -> "Update this app to connect to $subject."
        RELAY_BUSY -> "The relay is busy; $subject will be tried again shortly."
        NO_RELAY_NOW -> "The relay isn’t available right now, and $subject didn’t answer on Wi-Fi or Tailscale."
        UNCONFIRMED -> "Couldn’t confirm this phone with $subject."
    }

    companion object {
        /**
         * The problem a failed race points to. Trust failures come first: an update needed, the
         * computer removing this phone over Tailscale, a computer that couldn't be verified over
         * the relay or Tailscale, a phone the relay's computer didn't confirm. Then the phone
         * being offline, a relay this phone doesn't use, a relay not dialed, and the first relay
         * failure: not on the relay, busy, or unreachable.
         */
        fun classify(
            failure: RouteRaceFailure,
            relayOffered: Boolean,
            phoneOffline: Boolean,
            restrictedToLocal: Boolean,
        ): E2EConnectionProblem {
            val all = failure.failures.map { it.failure }
            // The hop report reads the computer's answer only from the relay and Tailscale lanes;
            // Wi-Fi addresses may belong to another machine.
            val relay = failure.failures.filter { it.route == E2ERoute.RELAY }.map { it.failure }
            val tailscale = failure.failures.filter { it.route == E2ERoute.TAILSCALE }.map { it.failure }
            return when {
                E2EDialFailure.UpdateRequired in all -> UPDATE_REQUIRED
                E2EDialFailure.Rejected in tailscale -> REMOVED
                E2EDialFailure.VerificationFailed in relay + tailscale -> CANNOT_VERIFY
                E2EDialFailure.Rejected in relay -> UNCONFIRMED
                phoneOffline -> PHONE_OFFLINE
                restrictedToLocal || !relayOffered -> WIFI_AND_TAILSCALE_ONLY
                relay.isEmpty() -> NO_RELAY_NOW
                relay.first() == E2EDialFailure.RelayAbsent -> COMPUTER_ASLEEP
                relay.first() is E2EDialFailure.RelayBusy -> RELAY_BUSY
                else -> RELAY_UNREACHABLE
            }
        }
    }
}
