/*
 * Turns connection events into a debounced status display: reset, connected, connecting, failed
 * and failedLegacy only record state, and update(nowMs) derives the wanted Display, applies it and
 * returns the next time update should run, or null. The disconnect start time drives every delay,
 * so a short drop keeps the previous view for 1.5 s before Connecting appears, and a recorded
 * problem waits for its own delay. A shown display stays at least 400 ms unless it is Quiet or the
 * new one is a Problem that stops retrying.
 */
package com.norverio.companion.core.e2e

class ConnectionStatusPresenter {
    sealed interface Display {
        data object Quiet : Display
        data object Connecting : Display
        data class Problem(val problem: E2EConnectionProblem) : Display
        data class LegacyProblem(val reason: String) : Display
        data class Connected(val route: E2ERoute) : Display
    }

    /**
     * Starts far in the past so the first change is never held back, and adding MINIMUM_VISIBLE_MS
     * to it cannot overflow.
     */
    private var displaySince = Long.MIN_VALUE / 2
    var display: Display = Display.Quiet
        private set
    private var connected = false
    private var route: E2ERoute? = null
    private var disconnectedSince: Long? = null
    private var problem: Display? = null
    var savedCopyNoticeDue = false
        private set
    val notConnectedSince: Long? get() = if (connected) null else disconnectedSince

    fun reset(nowMs: Long) {
        connected = false
        route = null
        disconnectedSince = nowMs
        problem = null
    }

    fun connected(route: E2ERoute, nowMs: Long) {
        connected = true
        this.route = route
        disconnectedSince = null
        problem = null
    }

    fun connecting(nowMs: Long) {
        // Keeps the earliest disconnect time across repeated attempts; the route is not cleared,
        // so the last route stays shown during the grace period.
        if (connected || disconnectedSince == null) disconnectedSince = nowMs
        connected = false
    }

    fun failed(problem: E2EConnectionProblem, nowMs: Long) {
        connecting(nowMs)
        this.problem = Display.Problem(problem)
    }

    fun failedLegacy(reason: String, nowMs: Long) {
        connecting(nowMs)
        problem = Display.LegacyProblem(reason)
    }

    fun update(nowMs: Long): Long? {
        val (desired, deadline) = desired(nowMs)
        var nextDeadline = deadline
        val start = notConnectedSince
        if (start != null) {
            val saved = start + PROBLEM_AFTER_MS
            // Due 5 s after the drop, e.g. a drop at 1000 makes it due from 6000, and that time
            // also caps the returned deadline.
            savedCopyNoticeDue = nowMs >= saved
            if (!savedCopyNoticeDue) nextDeadline = minOf(nextDeadline ?: saved, saved)
        } else savedCopyNoticeDue = false

        if (desired != display) {
            val urgent = (desired as? Display.Problem)?.problem?.stopsRetrying == true
            val due = displaySince + MINIMUM_VISIBLE_MS
            // A change away from a non-Quiet display shown for under 400 ms is postponed until it
            // has been visible that long.
            if (!urgent && display != Display.Quiet && nowMs < due) {
                return minOf(nextDeadline ?: due, due)
            }
            display = desired
            displaySince = nowMs
        }
        return nextDeadline
    }

    // The display wanted at nowMs and the time at which it may change next, if any.
    private fun desired(nowMs: Long): Pair<Display, Long?> {
        if (connected) {
            return Pair(route?.let { Display.Connected(it) } ?: Display.Quiet, null)
        }
        problem?.takeIf { it is Display.Problem && it.problem.stopsRetrying }?.let {
            return Pair(it, null)
        }
        val start = disconnectedSince ?: return Pair(Display.Quiet, null)
        val elapsed = nowMs - start
        val timedProblem = problem
        val problemAt = timedProblem?.let { start + delayFor(it) }
        if (timedProblem != null && elapsed >= delayFor(timedProblem)) return Pair(timedProblem, null)
        // With no problem and a start of 0, a call at 1000 keeps the old view with next 1500, and
        // one at 1500 yields Connecting.
        if (elapsed >= CONNECTING_AFTER_MS) return Pair(Display.Connecting, problemAt)
        val connectingAt = start + CONNECTING_AFTER_MS
        val next = minOf(problemAt ?: connectingAt, connectingAt)
        return Pair(route?.let { Display.Connected(it) } ?: Display.Quiet, next)
    }

    companion object {
        const val CONNECTING_AFTER_MS = 1_500L
        const val PROBLEM_AFTER_MS = 5_000L
        const val BUSY_AFTER_MS = 30_000L
        const val MINIMUM_VISIBLE_MS = 400L

        fun delayFor(problem: Display): Long =
            if (problem is Display.Problem) problem.problem.showAfterMs
            else PROBLEM_AFTER_MS
    }
}
