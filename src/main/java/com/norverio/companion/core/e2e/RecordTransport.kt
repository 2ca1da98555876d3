package com.norverio.companion.core.e2e

/** Carrier for encrypted records. */
interface RecordTransport {
    /**
     * Counted as Long, so totals past the Int range are representable.
     */
    val queuedBytes: Long
    fun send(message: ByteArray)
    fun close(code: Int, reason: String? = null)
}
