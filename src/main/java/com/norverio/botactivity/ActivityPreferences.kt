package com.norverio.botactivity

/** The user's notification choices. */
data class ActivityPreferences(
    val enabled: Boolean,
    val needsYou: Boolean,
    val working: Boolean,
)
