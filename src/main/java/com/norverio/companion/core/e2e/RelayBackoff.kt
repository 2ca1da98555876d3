package com.norverio.companion.core.e2e

/**
 * Hold-off state for the relay lane. A refusal arms a jittered exponential hold ([refused]); a
 * busy relay arms a floor hold ([busy]) that leaves [refusals] alone.
 *
 * Not thread-safe and clock-free: every call takes the caller's `nowMs`, while the jitter draw
 * goes through the injected [random], a unit draw (default `kotlin.random.Random.nextDouble()`).
 */
public class RelayBackoff(private val random: () -> Double = { kotlin.random.Random.nextDouble() }) {

    public companion object {
        /** Jittered-exponential relay-refusal backoff base interval (ms). */
        public const val BASE_MS: Long = 5_000

        /** Backoff cap at 5 min. */
        public const val CAP_MS: Long = 5 * 60_000

        /** Minimum busy hold (ms). */
        public const val BUSY_MIN_MS: Long = 30_000

        /** +/- fraction of jitter applied to the refusal backoff. */
        public const val JITTER: Double = 0.2

        /** At most one [networkChanged] relaxation per this interval (ms). */
        public const val NETWORK_RELAX_MS: Long = 45_000

        /**
         * Keeps the shift bounded however many refusals pile up. 5_000 shl 16 stays far below Long
         * overflow, and CAP_MS already takes over at shift 6, since 5_000 shl 6 = 320_000.
         */
        private const val MAX_SHIFT: Int = 16
    }

    /** Refusals since the last [reset]; indexes [refused]'s growth. */
    private var refusals: Int = 0

    /** The instant before which relay is held off, or null. */
    public var notBeforeMs: Long? = null
        private set

    /**
     * Why [notBeforeMs] is armed. Only [Hold.REFUSED] may be relaxed by [networkChanged];
     * [Hold.BUSY] survives both [networkChanged] and [foregrounded].
     */
    public enum class Hold { NONE, REFUSED, ABSENT, BUSY }

    /** See [Hold]. */
    public var hold: Hold = Hold.NONE
        private set

    private var lastNetworkRelaxMs: Long? = null

    private fun hold(until: Long) {
        // Never shortens an armed hold: the later of the current and the new instant wins.
        notBeforeMs = maxOf(notBeforeMs ?: until, until)
    }

    /** Whether relay may be tried now (no hold armed, or [notBeforeMs] has elapsed). */
    public fun allows(nowMs: Long): Boolean = notBeforeMs?.let { nowMs >= it } ?: true

    /**
     * Arm the floor hold for a busy relay: hold relay until [retryAfterMs] (floored to
     * [BUSY_MIN_MS], or [BUSY_MIN_MS] when absent) from `nowMs`, without touching [refusals].
     * A longer hold already armed stays. Returns the floor applied (ms).
     */
    public fun busy(nowMs: Long, retryAfterMs: Long?): Long {
        // A null, negative or short retry-after still holds for at least 30 s, e.g. 10_000 becomes
        // 30_000.
        val floor = maxOf(BUSY_MIN_MS, retryAfterMs ?: 0L)
        hold(nowMs + floor)
        // Marks the hold BUSY even when a longer refusal hold was kept by hold().
        hold = Hold.BUSY
        return floor
    }

    /**
     * The app was brought to the foreground: clears every hold except [Hold.BUSY]. Returns true
     * when it relaxed something.
     */
    public fun foregrounded(): Boolean {
        if (hold == Hold.BUSY) return false
        // Nothing is armed and nothing is counted, so there is nothing to relax.
        if (notBeforeMs == null && refusals == 0) return false
        reset()
        return true
    }

    /**
     * The device's network changed: a [Hold.REFUSED] hold that still blocks is cleared via
     * [reset]. Relaxations are limited to one per [NETWORK_RELAX_MS]. Returns true when it
     * relaxed something.
     */
    public fun networkChanged(nowMs: Long): Boolean {
        if (hold != Hold.REFUSED) return false
        // An elapsed refusal hold is left alone and does not use up the rate-limit slot.
        if (allows(nowMs)) return false
        if (lastNetworkRelaxMs?.let { nowMs - it < NETWORK_RELAX_MS } == true) return false
        // The stamp is taken only on a real relaxation, so refused attempts do not push the window
        // out.
        lastNetworkRelaxMs = nowMs
        reset()
        return true
    }

    /**
     * Fold one dialer [failure] (observed at `nowMs`) into the hold-off state:
     * [E2EDialFailure.RelayBusy] arms the [busy] floor;
     * [E2EDialFailure.RelayAbsent]/[E2EDialFailure.Rejected]/[E2EDialFailure.RelayRefused] take
     * the jittered-exponential [refused] backoff. While a busy hold still blocks, a refusal does
     * not replace [Hold.BUSY]. Other failures leave the state untouched.
     */
    public fun record(failure: E2EDialFailure, nowMs: Long) {
        // Read before refused() extends notBeforeMs, so this reflects whether the busy hold
        // blocked at nowMs.
        val busyHeld = hold == Hold.BUSY && !allows(nowMs)
        when (failure) {
            E2EDialFailure.RelayAbsent -> {
                refused(nowMs)
                hold = if (busyHeld) Hold.BUSY else Hold.ABSENT
            }
            E2EDialFailure.Rejected, is E2EDialFailure.RelayRefused -> {
                refused(nowMs)
                hold = if (busyHeld) Hold.BUSY else Hold.REFUSED
            }
            is E2EDialFailure.RelayBusy -> busy(nowMs, failure.retryAfterMs)
            else -> Unit // other failures leave the hold untouched
        }
    }

    /**
     * Registers one relay refusal → jittered-exponential hold; returns the backoff applied (ms).
     * Advances [refusals]; the growth saturates at [MAX_SHIFT] doublings and at [CAP_MS].
     */
    public fun refused(nowMs: Long): Long {
        // Post-increment means the first refusal uses shift 0, which is a 5_000 ms base.
        var shift = minOf(refusals++, MAX_SHIFT)
        val base = minOf(BASE_MS shl shift, CAP_MS).toDouble()
        // The multiplier lies in [0.8, 1.2) for a unit draw. The first refusal holds 4_000 to
        // 6_000 ms; at the cap it holds 240_000 to 360_000 ms, so the jitter may exceed CAP_MS.
        val jittered = (base * ((1.0 - JITTER) + random() * (2 * JITTER))).toLong()
        hold(nowMs + jittered)
        return jittered
    }

    /** Clears the whole hold state. */
    public fun reset(): Unit {
        refusals = 0
        // lastNetworkRelaxMs survives, so the network rate limit still applies after any reset.
        notBeforeMs = null
        hold = Hold.NONE
    }
}
