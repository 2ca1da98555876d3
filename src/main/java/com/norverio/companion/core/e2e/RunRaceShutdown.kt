/*
 * Shuts down a Live's session; runRace passes it to RouteRace.run.
 */
package com.norverio.companion.core.e2e

internal class RunRaceShutdown : suspend (E2ELink.Live) -> Unit {
    override suspend fun invoke(live: E2ELink.Live) {
        live.session.shutdown()
    }
}
