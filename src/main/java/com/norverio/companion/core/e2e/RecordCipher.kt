/*
 * Adds size limits around a CipherState: seal refuses plaintext above MAX_RECORD_PLAINTEXT and
 * open refuses records above MAX_RECORD_BYTES before any cryptographic work, and both pass empty
 * associated data.
 */
package com.norverio.companion.core.e2e

/** One direction of Noise transport-record protection. */
class RecordCipher(private val state: CipherState) {
    val nonce: Long get() = state.nonce

    @Throws(NoiseError::class)
    fun seal(plaintext: ByteArray): ByteArray {
        if (plaintext.size > Noise.MAX_RECORD_PLAINTEXT) throw NoiseError("record_too_large")
        return state.encryptWithAd(EMPTY, plaintext)
    }

    @Throws(NoiseError::class)
    fun open(record: ByteArray): ByteArray {
        if (record.size > Noise.MAX_RECORD_BYTES) throw NoiseError("record_too_large")
        return state.decryptWithAd(EMPTY, record)
    }

    private companion object {
        val EMPTY = ByteArray(0)
    }
}
