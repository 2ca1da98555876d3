package com.norverio.companion.core.e2e

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Picks the winner of a dial round. Before the head start runs out, no
 * relay route wins, and any other route wins only if no lane still running
 * has a better (smaller) route.
 */
object RouteRace {
    /** Default head start in milliseconds, before any finished lane may win. */
    const val HEAD_START_MS: Long = 500

    /**
     * Pure winner choice. null = no winner yet (wait).
     */
    private fun <T> choose(
        lanes: List<RouteRaceLane<T>>,
        completed: List<Pair<Int, T>>,
        pending: Set<Int>,
        headStartOver: Boolean,
    ): Pair<Int, T>? {
        // Best route first; on a tie, the lane that finished earlier.
        val best = completed.withIndex().minWithOrNull(
            compareBy<IndexedValue<Pair<Int, T>>> { lanes[it.value.first].route.ordinal }
                .thenBy { it.index },
        )?.value ?: return null
        val route = lanes[best.first].route
        // Routes compare by enum ordinal. If the best finished route has ordinal 1 and a lane with
        // ordinal 0 is still dialling, there is no winner yet.
        val admissible = when {
            headStartOver -> true
            route == E2ERoute.RELAY -> false
            else -> pending.none { lanes[it].route < route }
        }
        return best.takeIf { admissible }
    }

    private fun failureOf(error: Throwable): E2EDialFailure = when (error) {
        is E2EDialException -> error.failure
        is CancellationException -> E2EDialFailure.Unreachable("cancelled")
        else -> E2EDialFailure.Unreachable(error.message ?: error.javaClass.simpleName)
    }

    sealed interface Event<out T> {
        class Finished<T>(val index: Int, val result: Result<T>) : Event<T>
        data object HeadStartOver : Event<Nothing>
    }

    /**
     * Starts all lanes in parallel and returns the winner. Losers that
     * finish successfully are handed to [discard] in the background.
     */
    suspend fun <T> run(
        lanes: List<RouteRaceLane<T>>,
        headStartMs: Long = HEAD_START_MS,
        discard: suspend (win: T) -> Unit,
    ): RouteRaceWin<T> {
        // With no lanes, no event would ever arrive and receive would wait forever.
        if (lanes.isEmpty()) throw RouteRaceFailure(emptyList())
        // The lanes' scope drops the caller's Job, so one failing lane does not cancel the others
        // and the background cleanup can outlive this call; the finally block cancels the lanes
        // explicitly.
        val scope = CoroutineScope(coroutineContext.minusKey(Job) + SupervisorJob())
        val events = Channel<Event<T>>(Channel.UNLIMITED)
        val dialJobs = lanes.mapIndexed { index, lane ->
            // Stays null if the job was cancelled before it finished.
            var outcome: Result<T>? = null
            // runCatching also catches CancellationException, so a lane that is cancelled mid-dial
            // reports a failure rather than staying null.
            scope.launch { outcome = runCatching { lane.dial() } }.also { job ->
                // trySend never suspends: order of receipt =
                // order of completion.
                job.invokeOnCompletion {
                    // This handler also runs when the lane is cancelled, so every lane sends
                    // exactly one Finished event, which the cleanup loop counts on. An unlimited
                    // channel accepts it without suspending.
                    events.trySend(
                        Event.Finished(index, outcome
                            ?: Result.failure(CancellationException("cancelled"))),
                    )
                }
            }
        }
        val timer = scope.launch {
            delay(headStartMs)
            events.trySend(Event.HeadStartOver)
        }

        var headStartOver = false
        val pending = lanes.indices.toMutableSet()
        val completed = mutableListOf<Pair<Int, T>>()
        val failures = mutableListOf<RouteRaceFailure.Lane>()
        var winnerIndex: Int? = null

        try {
            while (true) {
                when (val event = events.receive()) {
                    Event.HeadStartOver -> headStartOver = true
                    is Event.Finished -> {
                        pending -= event.index
                        event.result.fold(
                            onSuccess = { completed += event.index to it },
                            onFailure = {
                                val lane = lanes[event.index]
                                failures += RouteRaceFailure.Lane(
                                    lane.route, lane.label, failureOf(it),
                                )
                            },
                        )
                    }
                }
                // This is also re-checked on HeadStartOver, so a lane that finished early but was
                // held back can win the moment the head start ends.
                val won = choose(lanes, completed, pending, headStartOver)
                if (won != null) {
                    winnerIndex = won.first
                    val lane = lanes[won.first]
                    return RouteRaceWin(lane.route, lane.label, won.second)
                }
                // All failed and no lane is left running: otherwise no
                // event would ever arrive to decide again.
                if (pending.isEmpty() && completed.isEmpty()) {
                    throw RouteRaceFailure(failures.toList())
                }
            }
        } finally {
            timer.cancel()
            dialJobs.forEach { it.cancel() }

            // Finished losers and still-running lanes are cleaned up in
            // the background, without waiting for them.
            val losers = completed.filter { it.first != winnerIndex }.map { it.second }
            // Each still-pending lane sends one Finished event after cancel. HeadStartOver events
            // are skipped, and successes that arrive late are discarded.
            val stillDialling = pending.size
            scope.launch {
                withContext(NonCancellable) {
                    // A failing discard must not stop the remaining results from being discarded.
                    losers.forEach { runCatching { discard(it) } }
                    var remaining = stillDialling
                    while (remaining > 0) {
                        val event = events.receive()
                        if (event is Event.Finished) {
                            remaining -= 1
                            event.result.getOrNull()?.let { runCatching { discard(it) } }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries the relay nodes in order. Failures that allow the next node
     * are collected; any other failure aborts at once. If every node
     * fails, the most specific failure is thrown.
     */
    suspend fun <T> walkRelayNodes(
        nodes: List<String>,
        dial: suspend (String) -> T,
    ): T {
        val failures = mutableListOf<E2EDialFailure>()
        for (node in nodes) {
            coroutineContext.ensureActive()
            failures += try {
                return dial(node)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val failure = failureOf(e)
                if (failure.triesNextRelayNode) failure else throw E2EDialException(failure)
            }
        }
        // For [Absent, Busy, X] the result is Busy. For [Absent, X, Absent] it is X. With no nodes
        // it is Unreachable("no relay node").
        if (failures.isNotEmpty() &&
            failures.all { it == E2EDialFailure.RelayAbsent }
        ) {
            throw E2EDialException(E2EDialFailure.RelayAbsent)
        }
        failures.firstOrNull { it is E2EDialFailure.RelayBusy }?.let {
            throw E2EDialException(it)
        }
        val last = failures.lastOrNull { it != E2EDialFailure.RelayAbsent }
        throw E2EDialException(last ?: E2EDialFailure.Unreachable("no relay node"))
    }
}
