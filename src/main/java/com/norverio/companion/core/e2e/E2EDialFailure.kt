package com.norverio.companion.core.e2e

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.long

/**
 * A dial outcome that did not yield a verified session.
 * Mirrors the relay/Bridge close codes an end-to-end session can produce plus local transport failures.
 * [triesNextRelayNode] is set only for relay/transport failures where another relay node could succeed;
 * handshake-trust failures (rejected/verification) are not subject to same-round node retry.
 */
sealed interface E2EDialFailure {
    /** Another relay node might succeed for this failure. */
    val triesNextRelayNode: Boolean
        get() = when (this) {
            is Unreachable,
            RelayAbsent,
            is RelayBusy,
            is RelayRefused,
            HandshakeTimeout,
            -> true
            // These end the round instead of moving on to another relay node.
            Offline,
            Rejected,
            VerificationFailed,
            is ProtocolError,
            UpdateRequired,
            -> false
        }

    data object Offline : E2EDialFailure

    /** Transport failure or an unknown close code. */
    data class Unreachable(val detail: String) : E2EDialFailure

    /** Relay is busy; [retryAfterMs] is the relay's hint, capped at [MAX_RETRY_IN_MS]. */
    data class RelayBusy(val retryAfterMs: Long?) : E2EDialFailure

    /** Relay close code 4404. */
    data object RelayAbsent : E2EDialFailure

    /** Relay refused the connection with [code]; next relay node may succeed. */
    data class RelayRefused(val code: Int) : E2EDialFailure

    /** Close code 4002. */
    data object HandshakeTimeout : E2EDialFailure

    /** Bridge denied the route (4001). */
    data object Rejected : E2EDialFailure

    /** Bridge proof verification failed. */
    data object VerificationFailed : E2EDialFailure

    data class ProtocolError(val detail: String) : E2EDialFailure

    data object UpdateRequired : E2EDialFailure

    companion object {
        /**
         * The cap is two minutes.
         */
        const val MAX_RETRY_IN_MS: Long = 120_000

        /** Map the relay/Bridge close code + reason to a failure. Unknown codes map to [Unreachable]. */
        fun fromCloseCode(code: Int, reason: String?): E2EDialFailure = when (code) {
            4400,
            4401,
            4408,
            4409,
            -> RelayRefused(code)
            4404 -> RelayAbsent
            // 4429 carries no hint, so the reason is not read.
            4429 -> RelayBusy(null)
            4503 -> RelayBusy(retryInMs(reason))
            // This does not retry on another node, unlike unknown codes.
            4000 -> ProtocolError("closed $code")
            4001 -> Rejected
            4002 -> HandshakeTimeout
            else -> Unreachable("closed $code")
        }

        /** Reads the `retryInMs` hint from the JSON close reason; null if absent, invalid or negative. */
        private fun retryInMs(reason: String?): Long? = runCatching {
            val j = Json.parseToJsonElement(reason.orEmpty())
            // A failed cast or a missing key throws here; runCatching turns any exception from
            // this block into a null hint rather than a failure.
            val primitive = (j as JsonObject)["retryInMs"]!! as JsonPrimitive
            val ms = try {
                primitive.long
            } catch (e: SerializationException) {
                // This is still inside runCatching, so the result is null, not a thrown error.
                throw NumberFormatException(e.message)
            }
            // Negative hints become null and larger ones are capped, so 300_000 yields 120_000
            // while 5_000 stays 5_000.
            if (ms < 0) null else minOf(ms, MAX_RETRY_IN_MS)
        }.getOrNull()
    }
}
