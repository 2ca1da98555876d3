/*
 * Pins down the route rules: how RouteRace.run picks a winner when the relay gets a head start,
 * how walkRelayNodes moves between relay nodes, how RelayBackoff spaces out retries, and how
 * E2EConnectionProblem.classify reduces lane failures to one problem. Each lane is a fake dialer
 * that waits a set time and then returns its own route or throws a chosen failure, so every race
 * has a fixed outcome.
 */
package com.norverio.companion.core.e2e

import com.norverio.companion.core.e2e.E2EConnectionProblem.*
import com.norverio.companion.core.e2e.E2EDialFailure.*
import com.norverio.companion.core.e2e.E2ERoute.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class RouteRulesTest {
    /**
     * The dial suspends for afterMs, then throws the given failure if there is one, and otherwise
     * returns the lane's own route as its result.
     */
    private fun lane(route: E2ERoute, afterMs: Long, failure: E2EDialFailure? = null) = RouteRaceLane(route, route.label) {
        delay(afterMs)
        failure?.let { throw E2EDialException(it) }
        route
    }

    @Test fun theRaceWaitsForBetterRoutesAndGivesTheRelayNoHeadStartWin() = runBlocking {
        // Gathers the routes passed to the callback; the first race is expected to hand over the
        // relay result that lost to Wi-Fi.
        val discarded = mutableListOf<E2ERoute>()
        // The relay is up first but may not win before the head start ends.
        assertEquals(WIFI, RouteRace.run(listOf(lane(RELAY, 0), lane(WIFI, 100)), 300) { discarded += it }.value)
        // A finished lesser route waits while a better one is still dialing.
        assertEquals(WIFI, RouteRace.run(listOf(lane(TAILSCALE, 0), lane(WIFI, 100)), 300) {}.value)
        val started = System.nanoTime()
        // Wi-Fi fails at once, yet the relay still has to sit out the whole 200 ms head start,
        // which the elapsed-time check confirms.
        assertEquals(RELAY, RouteRace.run(listOf(lane(RELAY, 0), lane(WIFI, 0, Unreachable("x"))), 200) {}.value)
        assertTrue(System.nanoTime() - started >= 200_000_000L)
        // When every lane fails, run throws RouteRaceFailure, which holds each lane's route and
        // failure.
        val failure = assertThrows(RouteRaceFailure::class.java) {
            runBlocking { RouteRace.run(listOf(lane(WIFI, 0, Unreachable("x")), lane(RELAY, 10, RelayAbsent)), 100) {} }
        }
        assertEquals(setOf(WIFI to Unreachable("x"), RELAY to RelayAbsent), failure.failures.map { it.route to it.failure }.toSet())
        // Waits so that any late callback would already have arrived before checking that only the
        // first race discarded a route.
        delay(100)
        assertEquals(listOf(RELAY), discarded)
    }

    @Test fun theRelayWalkMovesOnOnlyWhereAnotherNodeMayHelp() = runBlocking {
        // Counts how many nodes the walk dialed, so a test can see where it stopped.
        var dialed = 0
        suspend fun walk(vararg outcomes: E2EDialFailure?): Any = try {
            dialed = 0
            RouteRace.walkRelayNodes(outcomes.indices.map { "relay${it + 1}.fleet.example" }) { node ->
                outcomes[dialed++]?.let { throw E2EDialException(it) } ?: node
            }
        } catch (e: E2EDialException) {
            e.failure
        }
        // In these cases RelayAbsent moves on to the next node, Rejected stops after one dial, a
        // busy or timed-out node's failure is the one reported, and an empty node list gives
        // Unreachable("no relay node").
        assertEquals("relay2.fleet.example", walk(RelayAbsent, null))
        assertEquals(RelayAbsent, walk(RelayAbsent, RelayAbsent))
        assertEquals(RelayBusy(5), walk(RelayAbsent, RelayBusy(5), RelayRefused(4401)))
        assertEquals(HandshakeTimeout, walk(RelayAbsent, HandshakeTimeout, RelayAbsent))
        assertEquals(Rejected to 1, walk(Rejected, null) to dialed)
        assertEquals(Unreachable("no relay node"), walk())
    }

    @Test fun relayBackoffPacesRefusalsAndBusyRelays() {
        // The lambda always returns 0.5, which makes the expected delays exact numbers.
        val backoff = RelayBackoff { 0.5 }
        // Eight refusals in a row: 5 s, doubling each time, capped at 300 s.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L), (1..8).map { backoff.refused(0) })
        backoff.reset()
        // After reset, a refusal recorded at 1 000 holds REFUSED until 6 000, which is the first 5
        // s step.
        backoff.record(RelayRefused(4401), 1_000)
        assertEquals(RelayBackoff.Hold.REFUSED to 6_000L, backoff.hold to backoff.notBeforeMs)
        // A network change reports true while the hold is REFUSED, but false once Rejected has
        // been recorded.
        assertTrue(backoff.networkChanged(2_000))
        backoff.record(Rejected, 3_000)
        assertFalse(backoff.networkChanged(4_000))
        assertTrue(backoff.foregrounded())
        assertEquals(30_000L, backoff.busy(0, 10_000))
        // After RelayAbsent the hold is BUSY, foregrounding no longer clears it, and allows turns
        // true exactly at 30 000.
        backoff.record(RelayAbsent, 1_000)
        assertEquals(RelayBackoff.Hold.BUSY, backoff.hold)
        assertFalse(backoff.foregrounded())
        assertFalse(backoff.allows(29_999))
        assertTrue(backoff.allows(30_000))
    }

    @Test fun problemsAreClassifiedFromTheLanes() {
        // Lane labels are empty; classify only looks at route and failure here.
        fun classify(vararg lanes: Pair<E2ERoute, E2EDialFailure>, relay: Boolean = true, offline: Boolean = false, local: Boolean = false) =
            E2EConnectionProblem.classify(RouteRaceFailure(lanes.map { RouteRaceFailure.Lane(it.first, "", it.second) }), relay, offline, local)
        // UpdateRequired wins over Rejected on another lane.
        assertEquals(UPDATE_REQUIRED, classify(WIFI to UpdateRequired, TAILSCALE to Rejected))
        // The REMOVED and UNCONFIRMED cases differ only in which direct route joins the relay.
        assertEquals(REMOVED, classify(TAILSCALE to Rejected, RELAY to Rejected))
        assertEquals(CANNOT_VERIFY, classify(RELAY to VerificationFailed))
        assertEquals(UNCONFIRMED, classify(WIFI to Rejected, RELAY to Rejected))
        assertEquals(PHONE_OFFLINE, classify(RELAY to Unreachable("x"), offline = true))
        assertEquals(WIFI_AND_TAILSCALE_ONLY, classify(RELAY to RelayAbsent, local = true))
        assertEquals(NO_RELAY_NOW, classify(WIFI to Unreachable("x")))
        assertEquals(COMPUTER_ASLEEP, classify(RELAY to RelayAbsent, RELAY to RelayBusy(null)))
        assertEquals(RELAY_BUSY, classify(RELAY to RelayBusy(null)))
        assertEquals(RELAY_UNREACHABLE, classify(RELAY to RelayRefused(4401)))
        // Exactly these four problems set stopsRetrying.
        assertEquals(setOf(CANNOT_VERIFY, REMOVED, UPDATE_REQUIRED, UNCONFIRMED), E2EConnectionProblem.entries.filter { it.stopsRetrying }.toSet())
        assertEquals("Can’t reach your computer right now.", E2ELinkException(RELAY_UNREACHABLE).message)
    }
}
