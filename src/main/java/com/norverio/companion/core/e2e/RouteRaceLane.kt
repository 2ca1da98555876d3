package com.norverio.companion.core.e2e

/**
 * One candidate lane of a route race, with the [dial] that connects it.
 */
public class RouteRaceLane<T>(
    public val route: E2ERoute, public val label: String, public val dial: suspend () -> T,
)
