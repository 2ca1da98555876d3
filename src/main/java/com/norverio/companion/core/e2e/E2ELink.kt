package com.norverio.companion.core.e2e

import com.norverio.companion.core.CompanionEndpoint
import java.io.IOException
import java.net.ConnectException
import java.net.Proxy
import kotlin.random.Random
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Adapts an [E2EDialer] to [E2ERouteDialer].
 */
fun E2EDialer.asRouteDialer(): E2ERouteDialer = object : E2ERouteDialer {
    // The labelled receiver sends the call to the wrapped dialer instead of back into this object.
    override suspend fun direct(
        url: HttpUrl,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ) = this@asRouteDialer.direct(url, transportKey, psk, timeoutMs)

    override suspend fun relay(
        node: String,
        hostId: ByteArray,
        admission: ByteArray,
        transportKey: ByteArray,
        psk: ByteArray,
        timeoutMs: Long,
    ) = this@asRouteDialer.relay(node, hostId, admission, transportKey, psk, timeoutMs)
}

/**
 * Turns off the client's own retry on connection failure and retries
 * through [RetryReadsOnce] instead.
 */
fun OkHttpClient.Builder.readsOnlyRetry(): OkHttpClient.Builder {
    // With the client's own retry off, only RetryReadsOnce decides whether a failed request is
    // sent again.
    retryOnConnectionFailure(false)
    addInterceptor(RetryReadsOnce)
    return this
}

/**
 * Keeps one computer connected over the best route reachable right now.
 *
 * Direct routes (WiFi, Tailscale) and the relay are raced; a route earlier in
 * [E2ERoute]'s declaration order counts as better. A channel that came up on a
 * lesser route is upgraded in the background, and the channel it replaces is
 * drained rather than cut.
 */
class E2ELink(
    val connectionId: String,
    e2e: ConnectionE2E,
    token: String,
    internal val dialer: E2ERouteDialer,
    private val scope: CoroutineScope,
    internal val config: Config = Config(),
    internal val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    /** Randomness handed to the relay backoff. */
    random: () -> Double = { Random.nextDouble() },
) : E2EStreamOpener {

    /**
     * Guards the link's mutable state. Decisions are made under it; sessions
     * are shut down or drained only after it is released.
     */
    private val lock = Any()
    private val _hops = MutableStateFlow(E2EHopReport())
    val hops: StateFlow<E2EHopReport> = _hops.asStateFlow()
    private val pool = ConnectionPool()
    private val _sessionSwaps = MutableStateFlow(0)
    val sessionSwaps: StateFlow<Int> = _sessionSwaps.asStateFlow()

    private var e2e = e2e

    private var token = token

    // Whether the app is in front. Without it (or alwaysOn) the relay is left
    // out of races and nothing dials on its own.
    private var foreground = true

    /** Round trip of the last successful probe, in ms. */
    @Volatile var lastRoundTripMs: Long? = null
        private set

    /** Paces relay dials. */
    private val relayBackoff = RelayBackoff(random)

    // Kept so that a race which did not dial the relay can still explain why.
    private var lastRelayFailures: List<RouteRaceFailure.Lane> = emptyList()

    class Live(
        val session: E2ESession,
        val route: E2ERoute,
        val label: String,
        // Read against the same monotonic clock as everything else in this
        // class — never the wall clock.
        val since: Long,
    )

    /** What the link is doing. */
    sealed interface State {
        /** No channel up. */
        data object Idle : State

        data object Connecting : State

        data class Connected(val route: E2ERoute, val address: String) : State

        data class Failed(val problem: E2EConnectionProblem) : State
    }

    data class Config(
        val headStartMs: Long = RouteRace.HEAD_START_MS,
        val directTimeoutMs: Long = E2EDialer.DIRECT_TIMEOUT_MS,
        val relayTimeoutMs: Long = E2EDialer.RELAY_TIMEOUT_MS,
        val flapWindowMs: Long = 30_000L,
        val sitOutMs: Long = 300_000L,
        val drainGraceMs: Long = 30_000L,
        val directProbeMs: Long = 1_000L,
        val relayProbeMs: Long = 2_500L,
        val directBusyProbeMs: Long = 5_000L,
        val relayBusyProbeMs: Long = 8_000L,
        val networkSettleMs: Long = 1_500L,
        val relayRedialDelayMs: () -> Long = { Random.nextLong(1_000L) + 500L },
        val sleep: suspend (Long) -> Unit = ConfigDelay(),
        // Hook run before every offer decision, outside the lock.
        internal val beforeDecision: (() -> Unit)? = null,
    )

    companion object {
        // Relay close codes that ask the phone to come back later.
        private const val RELAY_BUSY = 4429
        private const val RELAY_RESTARTING = 4503

        private fun reportDirect(failures: List<E2EDialFailure>, attempted: Boolean, label: String): E2EHopReport.Hop = when {
            !attempted -> {
                E2EHopReport.Hop(E2EHopReport.Mark.NOT_TRIED, label)
            }

            // Configured but with no failure recorded for this lane, the hop stays NOT_TRIED with
            // a blank label.
            failures.isEmpty() -> {
                E2EHopReport.Hop(E2EHopReport.Mark.NOT_TRIED, "")
            }

            else -> {
                E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "no answer")
            }
        }

        /** One route lane's failures from the typed race error. */
        private fun reportLanes(failure: RouteRaceFailure, route: E2ERoute): List<E2EDialFailure> =
            failure.failures.filter { it.route == route }.map { it.failure }

        fun report(
            failure: RouteRaceFailure,
            e2e: ConnectionE2E,
            phoneOffline: Boolean,
        ): E2EHopReport {
            var report = E2EHopReport(
                phone = if (phoneOffline) {
                    E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "offline")
                } else {
                    E2EHopReport.Hop(E2EHopReport.Mark.OK, "online")
                },
                wifi = reportDirect(
                    reportLanes(failure, E2ERoute.WIFI),
                    e2e.wifiRoutes.isNotEmpty(),
                    "no address",
                ),
                tailscale = reportDirect(
                    reportLanes(failure, E2ERoute.TAILSCALE),
                    e2e.tailscaleRoute != null,
                    "not set up",
                ),
            )
            val relay = reportLanes(failure, E2ERoute.RELAY)
            // Empty when the descriptor lists no relay nodes.
            val relayAt = e2e.descriptor.relayNodes.firstOrNull()?.substringBefore('.') ?: ""
            // Checked before any relay failure, so a local-only descriptor always reads "off for
            // this phone", even after its last-resort relay dial failed.
            if (e2e.descriptor.restrictedToLocal) {
                report = report.copy(relay = E2EHopReport.Hop(E2EHopReport.Mark.NOT_TRIED, "off for this phone"))
            } else if (!e2e.relayOffered) {
                report = report.copy(relay = E2EHopReport.Hop(E2EHopReport.Mark.NOT_TRIED, "not available"))
            } else if (relay.isNotEmpty()) {
                // Only the first relay failure decides the relay hop.
                val relayFailure = relay.first()
                report = when {
                    // In this case and the next two, the relay answered, so the relay hop is OK
                    // and the computer hop takes the failure.
                    relayFailure == E2EDialFailure.RelayAbsent -> {
                        report.copy(
                            relay = E2EHopReport.Hop(E2EHopReport.Mark.OK, relayAt),
                            computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "not on the relay"),
                            closeCode = 4404,
                        )
                    }

                    relayFailure is E2EDialFailure.RelayBusy -> {
                        report.copy(relay = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "busy"))
                    }

                    relayFailure == E2EDialFailure.Rejected -> {
                        report.copy(
                            relay = E2EHopReport.Hop(E2EHopReport.Mark.OK, relayAt),
                            computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "couldn’t confirm"),
                            closeCode = 4001,
                        )
                    }

                    relayFailure == E2EDialFailure.VerificationFailed -> {
                        report.copy(
                            relay = E2EHopReport.Hop(E2EHopReport.Mark.OK, relayAt),
                            computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "couldn’t verify"),
                        )
                    }

                    else -> {
                        if (relayFailure is E2EDialFailure.RelayRefused) {
                            report.copy(
                                relay = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "unreachable"),
                                closeCode = relayFailure.code,
                            )
                        } else {
                            report.copy(relay = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "unreachable"))
                        }
                    }
                }
            }
            // Tailscale reaches the computer directly. A verification failure only fills a
            // computer hop that is still unset, while a rejection always overwrites it.
            when (reportLanes(failure, E2ERoute.TAILSCALE).firstOrNull()) {
                E2EDialFailure.VerificationFailed -> {
                    if (report.computer.mark == E2EHopReport.Mark.NOT_TRIED) {
                        report = report.copy(
                            computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "couldn’t verify"),
                        )
                    }
                }

                E2EDialFailure.Rejected -> {
                    report = report.copy(
                        computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "removed this phone"),
                    )
                }

                else -> {}
            }
            return report
        }
    }

    /**
     * Set only by things no redial can fix, and read before every attempt — so a
     * connection that was removed stops being called, not retried forever. A new
     * token or [retryNow] clears it.
     */
    private var stopped: E2EConnectionProblem? = null

    /** Lets the link dial while the app is not in the foreground. */
    private var alwaysOn = false

    /** Coming back to the foreground may lift a relay pause. */
    fun presence(foreground: Boolean, alwaysOn: Boolean) {
        synchronized(lock) {
            // relayBackoff.foregrounded() runs only on a background-to-foreground transition,
            // because && short-circuits. When it returns true, stale relay failures are dropped.
            if (foreground && !this.foreground && relayBackoff.foregrounded()) {
                lastRelayFailures = emptyList()
            }
            this.foreground = foreground
            this.alwaysOn = alwaysOn
        }
    }

    private var current: Live? = null

    // The last Live published; it guards against announcing the same channel twice.
    private var announced: Live? = null

    /**
     * The channel marked for replacement — see [replace]. It stays the current
     * one while the redial runs.
     */
    private var suspect: Live? = null
    // The one shared race that every caller awaits.
    private var connecting: Deferred<Live>? = null
    private var replacing: Job? = null

    private var upgrading: Job? = null

    /**
     * Bumped by every [suspendLink]; a race that began under an older value is
     * not offered.
     */
    private var generation = 0
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Set by [networkChanged] and carried into the diagnosis. */
    @Volatile
    private var phoneOffline = false
    private var settling: Job? = null

    suspend fun stream(): E2EStream {
        // An open that fails retires the channel; try once more on a fresh one.
        repeat(2) {
            val live = live()
            try {
                return live.session.openStream()
            } catch (failure: IOException) {
                retire(live)
            }
        }
        throw E2ELinkException(E2EConnectionProblem.RELAY_UNREACHABLE)
    }

    /** The serving channel, or the outcome of the race in flight (started if there is none). */
    private suspend fun live(): Live {
        val attempt = synchronized(lock) {
            stopped?.let { throw E2ELinkException(it) }
            // A suspect with a redial under way is not handed out; callers wait for the redial
            // instead. A suspect with nothing redialing still serves.
            current?.let { existing ->
                val usable = !(existing == suspect && connecting != null) &&
                    existing.session.acceptsStreams
                if (usable) {
                    return existing
                }
            }
            // Joins the race in flight rather than starting a second one. A pending upgrade is
            // cancelled because a full race supersedes it.
            connecting ?: run {
                cancelUpgradeLocked()
                decidedRace(quiet = false, replacing = null)
            }
        }
        val next = try {
            attempt.await()
        } finally {
            synchronized(lock) {
                // Only a finished attempt is cleared here. An awaiter cancelled early, as on an
                // openStream timeout, leaves the shared race in flight for the other callers.
                if (connecting === attempt && attempt.isCompleted) {
                    connecting = null
                }
            }
        }
        // Another path may have installed a working channel while this caller waited; that one is
        // preferred.
        synchronized(lock) {
            stopped?.let { throw E2ELinkException(it) }
            val serving = current
            if (serving != null && serving != suspect && serving.session.acceptsStreams) {
                return serving
            }
        }
        return next
    }

    /**
     * Races the allowed lanes, then the sat-out ones, then — for a local-only
     * descriptor — the relay alone. [within], when given, limits the race to
     * those routes.
     */
    private suspend fun race(quiet: Boolean, within: Set<E2ERoute>? = null): Live {
        if (!quiet) {
            _state.value = State.Connecting
        }

        // Read together under one lock so the descriptor and token match even while update runs.
        val snapshot = synchronized(lock) { e2e to token }
        val e2e = snapshot.first
        val token = snapshot.second
        val now = nowMs()
        val sidelinedNow: Set<E2ERoute>
        val canDialRelay: Boolean
        synchronized(lock) {
            // Uses the same now as the rest of this race. A sit-out that has expired counts as an
            // ordinary lane.
            sidelinedNow = sitOutUntil.filterValues { notBeforeMs -> notBeforeMs > now }.keys.toSet()
            canDialRelay = (foreground || alwaysOn) && relayBackoff.allows(now)
        }
        val relay = relayLane(e2e, token)
            ?.takeIf { within == null || within.contains(E2ERoute.RELAY) }
        val localOnly = e2e.descriptor.restrictedToLocal
        // Direct lanes are raced whatever the presence. The relay joins the first wave only when
        // presence and backoff allow it and the descriptor is not local-only.
        val lanes = directLanes(e2e, token).filter { within == null || within.contains(it.route) } +
            listOfNotNull(relay?.takeIf { canDialRelay && !localOnly })
        val allFailures = ArrayList<RouteRaceFailure.Lane>()

        suspend fun attempt(candidates: List<RouteRaceLane<Live>>): Live? {
            if (candidates.isEmpty()) return null
            return try {
                runRace(candidates).also { winner ->
                    if (winner.route == E2ERoute.RELAY) {
                        synchronized(lock) { resetRelayLocked() }
                    }
                }
            } catch (failure: RouteRaceFailure) {
                // Failures pile up across all waves, so the final error explains every lane tried.
                allFailures += failure.failures
                noteRelay(failure.failures)
                null
            }
        }

        // First wave: lanes that are not sitting out, the relay included when
        // it is allowed.
        val firstWave = lanes.filter { lane -> lane.route !in sidelinedNow }
        attempt(firstWave)?.let { return it }

        // The sat-out lanes are only touched once the first wave is exhausted.
        val recoveryWave = lanes.filter { lane -> lane.route in sidelinedNow }
        attempt(recoveryWave)?.let { return it }

        // A local-only descriptor tries the relay only as the last resort.
        if (localOnly && relay != null && canDialRelay) {
            attempt(listOf(relay))?.let { return it }
        }

        // Without a fresh relay failure, the last known ones explain the relay.
        val relayFailures: List<RouteRaceFailure.Lane> = if (allFailures.any { it.route == E2ERoute.RELAY }) {
            emptyList()
        } else {
            synchronized(lock) { lastRelayFailures }
        }
        // Waiting is true when older relay failures stand in, or when a relay lane exists but was
        // not dialed this time, as when it was held back by presence, backoff or within.
        val relayWaiting = if (relayFailures.isEmpty()) {
            relay != null && allFailures.none { it.route == E2ERoute.RELAY }
        } else {
            true
        }
        throw fail(
            RouteRaceFailure(allFailures + relayFailures),
            e2e,
            quiet,
            reordered = within != null,
            relayWaiting = relayWaiting,
        )
    }

    private fun fail(
        failure: RouteRaceFailure,
        e2e: ConnectionE2E,
        quiet: Boolean,
        reordered: Boolean = false,
        relayWaiting: Boolean = false,
    ): E2ELinkException {
        // A stop recorded while this race ran wins over whatever this failure would classify as.
        synchronized(lock) { stopped }?.let {
            return E2ELinkException(it)
        }
        val problem = E2EConnectionProblem.classify(
            failure,
            e2e.relayOffered,
            phoneOffline,
            e2e.descriptor.restrictedToLocal,
        )
        // Such a problem sticks: live() refuses every call until retryNow or a new token clears
        // it.
        if (problem.stopsRetrying) {
            synchronized(lock) { stopped = problem }
        }
        val serving = synchronized(lock) { current }
        var report = report(failure, e2e, phoneOffline).copy(relayWaiting = relayWaiting)
        if (reordered && serving != null && !problem.stopsRetrying) {
            // A limited race keeps the serving channel's report, marking only
            // the direct routes that failed this time.
            report = this.report(serving).let { currentReport ->
                currentReport.copy(
                    wifi = if (serving.route != E2ERoute.WIFI &&
                        report.wifi.mark == E2EHopReport.Mark.FAILED
                    ) {
                        report.wifi
                    } else {
                        currentReport.wifi
                    },
                    tailscale = if (serving.route != E2ERoute.TAILSCALE &&
                        report.tailscale.mark == E2EHopReport.Mark.FAILED
                    ) {
                        report.tailscale
                    } else {
                        currentReport.tailscale
                    },
                )
            }
        }
        _hops.value = report
        // A quiet race, whether an upgrade or a replacement, leaves the state alone unless the
        // link has to stop.
        if (!quiet || problem.stopsRetrying) {
            _state.value = State.Failed(problem)
        }
        return E2ELinkException(problem)
    }

    /** Until when each flapping route sits out of races. */
    private val sitOutUntil = HashMap<E2ERoute, Long>()

    // The choice is made under the lock and the shutdown after it. The pool is evicted so no
    // pooled HTTP connection goes on using the old channel's streams.
    private fun dropSession() {
        val discarded = synchronized(lock) {
            cancelUpgradeLocked()
            suspect = null
            current.also { current = null }
        }

        pool.evictAll()

        discarded?.session?.shutdown()
    }

    private fun directLanes(e2e: ConnectionE2E, token: String): List<RouteRaceLane<Live>> {
        val pinnedTransportKey = e2e.descriptor.transportKey

        // The transport PSK depends only on (token, transport_key).
        val transportPsk = E2ECredentials.psk(token, pinnedTransportKey)

        return buildList {
            for (route in e2e.wifiRoutes) {
                directLane(pinnedTransportKey, transportPsk, route, E2ERoute.WIFI)?.let(::add)
            }
            e2e.tailscaleRoute?.let { tailscaleRoute ->
                directLane(pinnedTransportKey, transportPsk, tailscaleRoute, E2ERoute.TAILSCALE)?.let(::add)
            }
        }
    }

    private fun directLane(
        pinnedTransportKey: ByteArray,
        transportPsk: ByteArray,
        endpoint: CompanionEndpoint,
        route: E2ERoute,
    ): RouteRaceLane<Live>? {
        val url = ConnectionE2E.socketUrl(endpoint) ?: return null
        return RouteRaceLane(route, url.host, DirectLane(this, url, pinnedTransportKey, transportPsk, route))
    }

    fun ended(live: Live, code: Int) {
        val flapping = synchronized(lock) {
            if (suspect == live) {
                suspect = null
            }
            // A close from a channel that is no longer current, because it was replaced or
            // retired, changes nothing but the suspect mark.
            if (current != live) {
                return
            }
            // Flap rule, for example: up at 10_000 and closed at 25_000 is 15_000 < 30_000. The
            // route then sits out until 325_000 and is not redialed now.
            val early = nowMs() - live.since < config.flapWindowMs
            if (early) {
                sitOutUntil[live.route] = nowMs() + config.sitOutMs
            }
            current = null
            early
        }

        pool.evictAll()

        val state = _state.value
        // A Failed state is left in place so a recorded problem is not hidden by the redial.
        if (state !is State.Failed) {
            _state.value = State.Connecting
        }
        // A channel that dies soon after it came up is not redialed at once:
        // its route sits out instead.
        if (flapping) {
            return
        }

        // A lost direct route is redialed at once. A lost relay waits relayRedialDelayMs, unless
        // its close code asks for a pause.
        if (live.route != E2ERoute.RELAY) {
            kick()
            return
        }

        if (code != RELAY_BUSY && code != RELAY_RESTARTING) {
            val delayNow = config.relayRedialDelayMs()
            scope.launch(block = EndedKick(delayNow, this))
            return
        }

        // The relay asked to be left alone for a while.
        val closure = E2EDialFailure.fromCloseCode(code, live.session.closeReason)
        // Null when the close does not map to RelayBusy; the backoff then applies its own pacing.
        val retryAfterMs = (closure as? E2EDialFailure.RelayBusy)?.retryAfterMs
        synchronized(lock) {
            relayBackoff.busy(nowMs(), retryAfterMs)
        }
    }

    /** Starts a race in the background when nothing is up or underway. */
    internal fun kick() {
        synchronized(lock) {
            // Reads as stopped, or current, or connecting, or (not foreground and not alwaysOn).
            // Any one of these means no background race.
            if (stopped != null || current != null || connecting != null || !foreground && !alwaysOn) {
                return
            }
            cancelUpgradeLocked()
        }
        scope.launch {
            runCatching { live() }
        }
    }

    private fun offer(
        next: Live,
        replacing: Live?,
        onlyIfBetter: Boolean,
        generation: Int,
    ): Live? {
        // Runs before the lock is taken, so the hook may itself lock.
        config.beforeDecision?.invoke()
        var previous: Live? = null
        val result = synchronized(lock) {
            val serving = current
            val acceptable = serving != null && serving.session.acceptsStreams
            when {
                serving === next -> next

                // Stopped or suspended since the race began.
                stopped != null || generation != this.generation -> null

                next.session.acceptsStreams -> {
                    // Route order is declaration order, so next.route < serving.route means next
                    // is better. Outside an upgrade or replacement, a working channel is kept even
                    // when the newcomer is better.
                    if (serving == null ||
                        !acceptable ||
                        serving === suspect ||
                        ((serving === replacing || onlyIfBetter) && next.route < serving.route)
                    ) {
                        current = next
                        suspect = null
                        previous = serving
                        next
                    } else {
                        serving
                    }
                }

                // The candidate is no longer open and there is nothing to fall back on.
                serving == null || !acceptable -> null

                else -> serving
            }
        }
        // A first install (previous == null) is announced only once. A race result that is already
        // the announced channel skips a second announcement and a second set of listeners.
        if (result === next) {
            if (previous == null) {
                val unannounced = synchronized(lock) { announced !== next }
                if (!unannounced) {
                    return result
                }
            }
            announce(next, previous)
            return result
        }
        // The losing candidate is shut down outside the lock.
        val serving = synchronized(lock) { current }
        // The losing candidate is shut down unless it became current in the meantime.
        if (serving !== next) {
            next.session.shutdown()
        }
        return result
    }

    private suspend fun runRace(
        lanes: List<RouteRaceLane<Live>>,
    ): Live {
        // An empty lane list still fails as a typed race failure, so callers classify it the same
        // way.
        if (lanes.isEmpty()) {
            throw RouteRaceFailure(emptyList())
        }
        // The sessions of losing lanes are shut down by the race.
        return RouteRace.run(lanes, config.headStartMs, RunRaceShutdown()).value
    }

    /**
     * Has another lane open in the background if this channel came up somewhere
     * lesser. "Better" is declaration order of [E2ERoute].
     */
    private fun upgrade() {
        val candidate = synchronized(lock) {
            if (stopped != null || upgrading != null || connecting != null) {
                return
            }
            val serving = current ?: return
            // For example, a relay channel yields {WIFI, TAILSCALE}, and a WiFi channel yields an
            // empty set, so nothing is started.
            val better = E2ERoute.entries.filter { it < serving.route }.toSet()
            if (better.isEmpty()) {
                return
            }

            // Captured under the same lock as the checks above, so it is the
            // epoch this work belongs to.
            Triple(serving, better, generation)
        }
        val (old, better, started) = candidate

        // Lazy start so the job is stored in upgrading before its body can run. Otherwise a race
        // that finished at once would find upgrading !== job, never clear it, and block every
        // later upgrade.
        val ourJob = scope.launch(start = CoroutineStart.LAZY) {
            val newer = try {
                race(quiet = true, within = better)
            } catch (_: Throwable) {
                null
            }
            val job = coroutineContext[Job]
            synchronized(lock) {
                if (upgrading === job) {
                    upgrading = null
                }
            }
            if (newer != null) {
                // Carries the generation captured with the checks, so a suspendLink during the
                // race makes offer discard the result.
                offer(newer, old, onlyIfBetter = true, generation = started)
            }
        }

        // Re-check under the lock before letting the job run.
        synchronized(lock) {
            if (upgrading != null || connecting != null) {
                return
            }
            upgrading = ourJob
        }
        ourJob.start()
    }

    val route: E2ERoute?
        get() = synchronized(lock) { current?.route }

    /**
     * Probes the serving channel: one that answers may be upgraded, one that
     * does not is replaced. With no channel up, [raceIfIdle] starts a race.
     */
    private fun recheck(raceIfIdle: Boolean) {
        val live = synchronized(lock) {
            if (stopped != null) {
                return
            }
            current
        } ?: run {
            if (raceIfIdle) {
                kick()
            }
            return
        }

        val viaRelay = live.route == E2ERoute.RELAY
        val check = scope.launch {
            val started = nowMs()
            val deadline = if (viaRelay) config.relayProbeMs else config.directProbeMs
            val busyDeadline = if (viaRelay) config.relayBusyProbeMs else config.directBusyProbeMs
            val alive = live.session.probe(deadline, busyDeadline)
            if (alive) {
                // Measured on the monotonic clock, from just before the probe to its answer.
                lastRoundTripMs = nowMs() - started
                synchronized(lock) {
                    if (suspect === live) {
                        suspect = null
                    }
                }
                upgrade()
            } else {
                replace(live)
            }
        }

        // Only one probe runs at a time; a newer recheck cancels the older one.
        synchronized(lock) {
            replacing?.cancel()
            replacing = check
        }
    }

    fun foregrounded() {
        recheck(raceIfIdle = false)
    }

    /** The relay backoff's current hold. */
    val relayHold: RelayBackoff.Hold
        get() = synchronized(lock) { relayBackoff.hold }

    /** When a relay redial is actually held, the instant it becomes worth trying. */
    val relayNotBeforeMs: Long?
        get() = synchronized(lock) { relayBackoff.notBeforeMs }

    /**
     * Drops the channel and cancels all pending work; races begun before this
     * are not offered.
     */
    fun suspendLink() {
        val discarded: Live? = synchronized(lock) {
            replacing?.cancel()
            replacing = null
            settling?.cancel()
            settling = null
            cancelUpgradeLocked()
            connecting?.cancel()
            connecting = null

            // Bump under the lock so any race in flight finds it has moved on.
            generation++
            suspect = null
            current.also { current = null }
        }

        pool.evictAll()

        discarded?.session?.shutdown()
        // A Failed state survives suspension, so the problem stays visible.
        if (_state.value is State.Connected) {
            _state.value = State.Idle
        }
    }

    /** Waits for the network to settle before rechecking on it. */
    fun networkChanged(offline: Boolean) {
        phoneOffline = offline
        synchronized(lock) {
            settling?.cancel()
            settling = null
            // Going offline only cancels a pending settle; the serving channel is left for its own
            // close or probe to judge.
            if (offline) {
                return@synchronized
            }
            // Lazy start so settling is assigned before the job can reach networkSettled and
            // compare against it.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                config.sleep(config.networkSettleMs)
                networkSettled(coroutineContext[Job])
            }
            settling = job
            job.start()
        }
    }

    private fun networkSettled(job: Job?) {
        synchronized(lock) {
            if (settling === job) {
                settling = null
            }
            // The phone may have gone offline again during the settle delay.
            if (phoneOffline) {
                return
            }
            // A new network makes earlier flaps meaningless, so every route is back in the first
            // wave.
            sitOutUntil.clear()
            if (relayBackoff.networkChanged(nowMs())) {
                lastRelayFailures = emptyList()
            }
        }

        recheck(raceIfIdle = true)
    }

    /** Records the relay lane's failures with the relay backoff. */
    private fun noteRelay(failures: List<RouteRaceFailure.Lane>) {
        val relayFailures = failures.filter { it.route == E2ERoute.RELAY }
        if (relayFailures.isEmpty()) {
            return
        }

        val caughtAtMs = nowMs()
        synchronized(lock) {
            relayFailures.forEach { lane ->
                relayBackoff.record(lane.failure, caughtAtMs)
            }
            lastRelayFailures = relayFailures
        }
    }

    // Called with the lock held, so the generation read here and the connecting assignment agree
    // with the checks the caller just made.
    private fun decidedRace(quiet: Boolean, replacing: Live?): Deferred<Live> {
        val started = generation
        val decision = scope.async {
            val next = race(quiet, within = null)

            // A null offer means the race result was not taken. If the generation moved, a suspend
            // caused it, and the waiters get a cancellation rather than a connect error.
            offer(next, replacing, onlyIfBetter = false, generation = started) ?: run {
                val currentGeneration = synchronized(lock) { generation }
                // A suspended link cancels the awaiters rather than reporting
                // a fresh connect failure.
                throw if (currentGeneration == started) {
                    E2ELinkException(synchronized(lock) { stopped } ?: E2EConnectionProblem.RELAY_UNREACHABLE)
                } else {
                    CancellationException("the link was suspended")
                }
            }
        }

        connecting = decision
        decision.invokeOnCompletion {
            synchronized(lock) {
                if (connecting === decision) {
                    connecting = null
                }
            }
        }
        return decision
    }

    // Blocking bridge for the socket layer. A timeout surfaces as ConnectException, an IOException
    // the HTTP stack handles; link problems pass through unchanged.
    override fun openStream(timeoutMs: Int): E2EStream = try {
        runBlocking(block = OpenStreamTimed(timeoutMs, this)) as E2EStream
    } catch (failure: E2ELinkException) {
        throw failure
    } catch (failure: CancellationException) {
        throw ConnectException("timed out waiting for an encrypted session")
    }

    /** Clears the relay's backoff so the next race may dial it. */
    fun knockNow() {
        synchronized(lock) {
            resetRelayLocked()
        }
    }

    /** Clears a stop and every pause, so the next call dials afresh. */
    fun retryNow() {
        synchronized(lock) {
            stopped = null
            sitOutUntil.clear()
            resetRelayLocked()
        }
        if (_state.value is State.Failed) {
            _state.value = State.Idle
        }
    }

    /** The session itself, already open. */
    suspend fun session(): E2ESession = live().session

    /** Stops the link until [retryNow] or a new token. */
    fun stop(problem: E2EConnectionProblem) {
        synchronized(lock) {
            stopped = problem
        }
        dropSession()
        _state.value = State.Failed(problem)
    }

    /**
     * Takes a new descriptor and token. A different token drops the session;
     * changed direct routes are worth an upgrade attempt.
     */
    fun update(e2e: ConnectionE2E, token: String) {
        val secretChanged: Boolean
        val directChanged: Boolean
        synchronized(lock) {
            secretChanged = token != this.token
            // True when the direct routes changed; a better route may have appeared.
            directChanged = e2e.direct != this.e2e.direct

            // A relay that is newly offered starts with a clean backoff.
            if (e2e.relayOffered && !this.e2e.relayOffered) {
                resetRelayLocked()
            }
            this.e2e = e2e
            this.token = token
            // A new token may fix what stopped the link, so the stop is lifted.
            if (secretChanged) {
                stopped = null
            }
        }
        when {
            // Dropping is enough here. The next call races with the new token, so no upgrade is
            // needed.
            secretChanged -> dropSession()

            directChanged -> upgrade()
        }
    }

    /** Routes sitting out after flapping. */
    internal val benchedRoutes: Set<E2ERoute>
        get() = synchronized(lock) {
            sitOutUntil.filterValues { it > nowMs() }.keys.toSet()
        }

    /** Stops handing out [live] and lets its open streams finish. */
    private fun retire(live: Live) {
        synchronized(lock) {
            if (current == live) {
                current = null
            }
        }

        // The channel is dropped from use first; its open streams then get drainGraceMs to finish.
        live.session.drain(config.drainGraceMs)
    }

    private fun relayLane(e2e: ConnectionE2E, token: String): RouteRaceLane<Live>? {
        val offer = e2e.relayToDial ?: return null
        val pinnedTransportKey = e2e.descriptor.transportKey
        val transportPsk = E2ECredentials.psk(token, pinnedTransportKey)
        val desktopId = offer.hostId
        val nodes = offer.nodes
        val admission = E2ECredentials.admission(token, desktopId)

        return RouteRaceLane(E2ERoute.RELAY, nodes.first(), RelayLane(nodes, this, desktopId, admission, pinnedTransportKey, transportPsk))
    }

    /** The computer removed this phone: the link stops for good. */
    fun removed(live: Live) {
        val problem = E2EConnectionProblem.REMOVED
        synchronized(lock) {
            stopped = problem
            replacing?.cancel()
            cancelUpgradeLocked()
            // The stop is set first so nothing redials. The removed channel is closed only after
            // the failure is published.
            if (current == live) {
                current = null
            }
        }

        pool.evictAll()

        _hops.value = report(live).copy(
            computer = E2EHopReport.Hop(E2EHopReport.Mark.FAILED, "removed this phone"),
        )
        _state.value = State.Failed(problem)

        live.session.close(E2ESession.CLOSE_NORMAL)
    }

    /** Redials in the background while [live] keeps serving as the suspect. */
    fun replace(live: Live) {
        val redial = synchronized(lock) {
            // Only the channel now serving may become the suspect; after a stop nothing is
            // replaced.
            if (stopped != null || current != live) {
                return
            }
            suspect = live
            cancelUpgradeLocked()
            // A race already in flight will serve as the redial.
            if (connecting != null) {
                return
            }

            decidedRace(quiet = true, replacing = live)
        }
        scope.launch {
            val outcome = runCatching { redial.await() }
            val dead = synchronized(lock) {
                if (connecting === redial) {
                    connecting = null
                }
                if (suspect === live) {
                    suspect = null
                }
                // Failed is surfaced only when the redial failed, no stop was set, and no channel
                // came up.
                outcome.isFailure && stopped == null && current == null
            }

            // Nothing stayed live: surface the typed problem the redial hit.
            if (dead) {
                (outcome.exceptionOrNull() as? E2ELinkException)?.problem?.let { problem ->
                    _state.value = State.Failed(problem)
                }
            }
        }
    }

    /** Publishes [next] as the serving channel and drains [previous]. */
    private fun announce(next: Live, previous: Live?) {
        synchronized(lock) {
            // Announcement is once per Live, so each channel's listeners are registered a single
            // time.
            if (announced === next) {
                return
            }
            announced = next
        }
        _hops.value = report(next)
        _state.value = State.Connected(next.route, next.label)
        // Counts each newly published serving channel.
        _sessionSwaps.value += 1

        next.session.addCloseListener { code -> ended(next, code) }
        next.session.addGoAwayListener { replace(next) }
        next.session.addRemovedListener { removed(next) }
        pool.evictAll()

        // The replaced channel drains rather than being cut, so its open streams may finish within
        // drainGraceMs.
        previous?.session?.drain(config.drainGraceMs)
    }

    /** The hop report for a channel that is up. */
    private fun report(live: Live): E2EHopReport {
        val hop = E2EHopReport.Hop(E2EHopReport.Mark.OK, live.label)
        val verified = E2EHopReport.Hop(E2EHopReport.Mark.OK, "verified")
        // For example, a 32-byte hash gives its first 4 bytes as 8 hex characters. A shorter hash
        // is zero-padded by copyOf.
        val fingerprint = live.session.handshakeHash?.let { E2EBytes.hex(it.copyOf(4)) }
        val report = E2EHopReport(computer = verified, sessionId = fingerprint)
        return when (live.route) {
            E2ERoute.WIFI -> report.copy(wifi = hop)
            E2ERoute.TAILSCALE -> report.copy(tailscale = hop)
            E2ERoute.RELAY -> report.copy(relay = hop)
        }
    }

    /** The HTTP client normal traffic runs on, carried over this link's streams. */
    fun httpClient(base: OkHttpClient): OkHttpClient {
        val e2e = synchronized(lock) { this.e2e }
        val builder = base.newBuilder()
        builder.socketFactory(StreamSocketFactory(this))
        builder.dns(E2EDns(e2e.baseUrl.host))
        // HTTP traffic must not go through a system proxy; its sockets come from this link's
        // streams.
        builder.proxy(Proxy.NO_PROXY)
        // Shares the link's pool, so every evictAll here also clears these clients' idle
        // connections.
        builder.connectionPool(pool)
        return builder.readsOnlyRetry().build()
    }

    // Caller must hold lock.
    private fun cancelUpgradeLocked() {
        upgrading?.cancel()
        upgrading = null
    }

    // Caller must hold lock.
    private fun resetRelayLocked() {
        relayBackoff.reset()
        lastRelayFailures = emptyList()
    }
}
