package com.norverio.companion.core.e2e

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

/**
 * The byte budget for one inbound end-to-end message. [delivered] starts a fresh allowance
 * and each read [take]s bytes against the same cap.
 */
class MessageBudget {
    private val used = AtomicLong(0)

    /** Resets the budget for the next message. */
    fun delivered() {
        used.set(0L)
    }

    /**
     * Counts [bytes] of a message body; fails once the message gets over
     * [MessageCap.MESSAGE_BUDGET_BYTES].
     */
    fun take(bytes: Int) {
        // The cap is inclusive: exactly 262144 bytes pass and one more fails. The count keeps
        // growing until delivered.
        if (used.addAndGet(bytes.toLong()) <= MessageCap.MESSAGE_BUDGET_BYTES) return
        throw IOException("e2e: a message over the size cap")
    }
}
