package com.norverio.companion.core.e2e

import java.io.IOException

/**
 * Every race lane failed; [failures] holds the failure of each lane.
 */
public class RouteRaceFailure(public val failures: List<Lane>) :
    IOException("no route connected: $failures") {

    /**
     * One entry per failed lane. Data-class toString puts each one into the exception message.
     */
    public data class Lane public constructor(
        public val route: E2ERoute, public val label: String, public val failure: E2EDialFailure,
    )
}
