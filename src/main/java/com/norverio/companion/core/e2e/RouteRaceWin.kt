package com.norverio.companion.core.e2e

/**
 * The race winner: its route, its label and the value its dial produced.
 */
public class RouteRaceWin<T>(
    public val route: E2ERoute, public val label: String, public val value: T,
)
