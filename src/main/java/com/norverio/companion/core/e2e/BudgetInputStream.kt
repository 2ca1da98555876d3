package com.norverio.companion.core.e2e

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Charges every byte read against [budget]. When the budget refuses a read, [onOver] runs
 * before the error is rethrown.
 */
internal class BudgetInputStream(
    input: InputStream,
    private val budget: MessageBudget,
    private val onOver: () -> Unit,
) : FilterInputStream(input) {
    /**
     * Bytes are charged only after they land in b. End-of-stream (-1) and zero-length reads cost
     * nothing.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) charge(it) }

    /**
     * Single-byte reads charge 1 per byte, so mixing read forms keeps the total exact.
     */
    override fun read(): Int = super.read().also { if (it >= 0) charge(1) }

    private fun charge(bytes: Int) {
        try {
            budget.take(bytes)
        } catch (e: IOException) {
            // Over budget: let the owner close the transport before failing the read.
            try {
                onOver()
            } catch (_: Throwable) {
                // Best-effort: a close on an already-failing socket must not mask the original error.
            }
            throw e
        }
    }
}
