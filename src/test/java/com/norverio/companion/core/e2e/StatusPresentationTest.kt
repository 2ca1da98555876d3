/*
 * Checks ConnectionStatusPresenter's timed display and RelayRowLine's choice of relay row. The
 * presenter is driven with explicit millisecond times: connected, connecting and failed record
 * what happened, and update(now) works out the display and returns the next time update is due, or
 * null when nothing is pending. The second test builds descriptors with relay, local-only and
 * direct routes and pairs them with hop reports.
 */
package com.norverio.companion.core.e2e

import com.norverio.companion.core.e2e.ConnectionStatusPresenter.Display
import com.norverio.companion.core.e2e.E2EHopReport.Hop
import com.norverio.companion.core.e2e.E2EHopReport.Mark
import org.junit.Assert.*
import org.junit.Test

class StatusPresentationTest {
    @Test fun theDisplayIsDebouncedAndStopProblemsShowAtOnce() {
        val p = ConnectionStatusPresenter()
        p.connected(E2ERoute.WIFI, 0)
        assertNull(p.update(0))
        assertEquals(Display.Connected(E2ERoute.WIFI), p.display)
        // Going to connecting at 1 000 keeps Connected on screen; a change is due at 2 500.
        p.connecting(1_000)
        assertEquals(2_500L, p.update(1_000))
        assertEquals(Display.Connected(E2ERoute.WIFI), p.display)
        // After a RELAY_BUSY failure at 2 000, the update at 2 500 shows Connecting and schedules
        // the next check for 6 000.
        p.failed(E2EConnectionProblem.RELAY_BUSY, 2_000)
        assertEquals(6_000L, p.update(2_500))
        assertEquals(Display.Connecting to false, p.display to p.savedCopyNoticeDue)
        // At 6 000 the saved-copy notice is due, and the problem itself shows from 31 000.
        assertEquals(31_000L, p.update(6_000))
        assertTrue(p.savedCopyNoticeDue)
        assertNull(p.update(31_000))
        assertEquals(Display.Problem(E2EConnectionProblem.RELAY_BUSY), p.display)
        // A relay connection at 31 100 shows 300 ms later at 31 400, and notConnectedSince goes
        // back to null.
        p.connected(E2ERoute.RELAY, 31_100)
        assertEquals(31_400L, p.update(31_100))
        assertNull(p.update(31_400))
        assertEquals(Display.Connected(E2ERoute.RELAY) to null, p.display to p.notConnectedSince)
        // REMOVED is a problem that stops retrying, so it shows at the first update with no delay.
        p.failed(E2EConnectionProblem.REMOVED, 31_500)
        p.update(31_500)
        assertEquals(Display.Problem(E2EConnectionProblem.REMOVED), p.display)
    }

    @Test fun theRelayRowAndTriedRoutesReadTheHops() {
        val key = P256KeyPair.generate().publicKey
        val relayed = ConnectionE2E(E2EDescriptor.of(key, ByteArray(16), listOf("relay1.fleet.example")), ConnectionE2E.PinSource.QR)
        val local = ConnectionE2E(E2EDescriptor.of(key, ByteArray(16), listOf("relay1.fleet.example"), E2EDescriptor.Routes.LOCAL), ConnectionE2E.PinSource.QR)
        val direct = ConnectionE2E(E2EDescriptor.of(key, null, emptyList()), ConnectionE2E.PinSource.QR)
        // asleep: the relay hop is fine but the computer isn't on it; busy: Wi-Fi got no answer
        // and the relay failed as busy.
        val asleep = E2EHopReport(relay = Hop(Mark.OK, "relay1"), computer = Hop(Mark.FAILED, "not on the relay"))
        val busy = E2EHopReport(wifi = Hop(Mark.FAILED, "no answer"), relay = Hop(Mark.FAILED, "busy"))
        val cases = listOf(Triple(local, E2ERoute.RELAY, asleep), Triple(direct, null, busy), Triple(relayed, E2ERoute.RELAY, busy),
            Triple(relayed, null, asleep), Triple(relayed, null, busy), Triple(relayed, null, busy.copy(relay = Hop(Mark.FAILED, "x"))),
            Triple(relayed, E2ERoute.WIFI, E2EHopReport()), Triple(relayed, null, E2EHopReport()))
        // The eight cases are ordered to give every RelayRowLine entry in declaration order; the
        // fourth argument says whether a route is live.
        assertEquals(RelayRowLine.entries, cases.map { (e2e, route, hops) -> RelayRowLine.of(e2e, route, hops, route != null) })
        // tried lists the routes that have a hop in Wi-Fi-then-relay order, and relayWaiting drops
        // the relay from it.
        assertEquals(listOf(E2ERoute.WIFI, E2ERoute.RELAY), busy.tried)
        assertEquals(listOf(E2ERoute.WIFI), busy.copy(relayWaiting = true).tried)
    }
}
