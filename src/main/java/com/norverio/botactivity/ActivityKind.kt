package com.norverio.botactivity

/** What a bot is doing, with the value it has on the wire as "kind". */
enum class ActivityKind(val wire: String) {
    NEEDS_YOU("needsYou"),
    WORKING("working");

    companion object {
        /**
         * Returns null unless the value equals a wire string exactly, including case.
         */
        fun of(value: String): ActivityKind? = entries.firstOrNull { it.wire == value }
    }
}
