/*
 * Defines the error the link code throws: a string code plus a word that is also the message. The
 * companion builds the fixed cases, and two cases worded through LinkHost.name from an
 * E2EConnectionProblem.
 */
package com.norverio.e2elink

import com.norverio.companion.core.e2e.E2EConnectionProblem

/**
 * A structured failure from the link pipeline, carrying a fixed string code
 * (`E2E_*`) and a word.
 *
 * [code] and [word] are program-chosen constants, a field name, or the name of
 * an [E2EConnectionProblem]; the word is also the exception's message.
 */
internal class LinkHostException(
    val code: String,
    val word: String,
) : Exception(word) {
    companion object {
        /**
         * Each getter builds a new exception on every access, so no instance is shared between
         * throws.
         */
        val timedOut: LinkHostException
            get() = LinkHostException("E2E_TIMEOUT", "timedOut")

        val unknownLink: LinkHostException
            get() = LinkHostException("E2E_UNKNOWN_LINK", "unknownLink")

        /**
         * This shares the E2E_STOPPED code with stopped(), so callers can tell the two apart only
         * by the word.
         */
        val updateRequired: LinkHostException
            get() = LinkHostException("E2E_STOPPED", "updateRequired")

        fun invalidPairing(field: String): LinkHostException =
            LinkHostException("E2E_INVALID_PAIRING", field)

        /** `E2E_STOPPED`, worded with the problem's name. */
        fun stopped(problem: E2EConnectionProblem): LinkHostException =
            LinkHostException("E2E_STOPPED", LinkHost.name(problem))

        /** `E2E_PROBLEM`, worded with the problem's name. */
        fun problem(problem: E2EConnectionProblem): LinkHostException =
            LinkHostException("E2E_PROBLEM", LinkHost.name(problem))
    }
}
