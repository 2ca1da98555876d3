package com.norverio.companion.core.e2e

/**
 * The relay row's one presentation line. [of] checks the cases in precedence order;
 * [IN_USE]/[NOT_TRIED] describe the current route rather than its health.
 */
public enum class RelayRowLine {
    OFF_FOR_THIS_PHONE,
    NOT_AVAILABLE,
    IN_USE,
    COMPUTER_NOT_CONNECTED,
    BUSY,
    NO_ANSWER,
    READY,
    NOT_TRIED;

    public companion object {
        public fun of(
            e2e: ConnectionE2E,
            inUse: E2ERoute?,
            hops: E2EHopReport,
            connected: Boolean,
        ): RelayRowLine = when {
            // The local-only switch speaks first.
            e2e.descriptor.restrictedToLocal -> OFF_FOR_THIS_PHONE
            // Comes after the local-only check, so a restricted descriptor reads
            // OFF_FOR_THIS_PHONE whether or not a relay is offered.
            !e2e.relayOffered -> NOT_AVAILABLE
            // The current route runs over the relay.
            inUse == E2ERoute.RELAY -> IN_USE
            // Relay hop fine, computer hop failed: checked before the relay's own failure.
            hops.relay.mark == E2EHopReport.Mark.OK && hops.computer.mark == E2EHopReport.Mark.FAILED ->
                COMPUTER_NOT_CONNECTED
            // The relay hop itself failed.
            hops.relay.mark == E2EHopReport.Mark.FAILED ->
                if (hops.relay.detail == "busy") BUSY else NO_ANSWER
            // Reached only when the relay hop has not failed and the OK/FAILED pair above did not
            // match. Any detail other than exactly "busy", null included, reads NO_ANSWER.
            connected -> READY
            else -> NOT_TRIED
        }
    }
}
