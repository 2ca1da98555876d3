/*
 * Encrypts and decrypts with AES-GCM under a single key. A counter serves as the nonce and goes up
 * by one after each successful operation, so both sides must handle messages in the same order.
 * With no key, both methods return a copy of their input and leave the nonce unchanged.
 */
package com.norverio.companion.core.e2e

import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A Noise CipherState: key + monotonic nonce. No key = no-op (raw passthrough). */
class CipherState(key: ByteArray? = null, nonce: Long = 0) {
    private val keySpec = key?.let { SecretKeySpec(it, "AES") }
    private val cipher = if (key != null) Cipher.getInstance("AES/GCM/NoPadding") else null
    /**
     * Copied, so later changes to the caller's array don't show up here.
     */
    val keyBytes: ByteArray? = key?.copyOf()
    var nonce = nonce
        private set

    val hasKey get() = keySpec != null

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        val k = keySpec ?: return plaintext.copyOf()
        val c = cipher!!
        // Nonces are limited to 2^32.
        if (nonce >= Noise.NONCE_LIMIT) throw NoiseError("nonce_exhausted")
        c.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, Noise.nonceBytes(nonce)))
        if (ad.isNotEmpty()) c.updateAAD(ad)
        val result = c.doFinal(plaintext)
        // Advanced only after doFinal succeeds, so a failed call leaves the nonce where it was.
        nonce += 1
        return result
    }

    @Throws(NoiseError::class)
    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        val k = keySpec ?: return ciphertext.copyOf()
        val c = cipher!!
        if (nonce >= Noise.NONCE_LIMIT) throw NoiseError("nonce_exhausted")
        // Input shorter than the tag can't hold one, so it is rejected before the cipher runs.
        if (ciphertext.size < Noise.TAG_BYTES) throw NoiseError("short_ciphertext")
        return try {
            c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, Noise.nonceBytes(nonce)))
            if (ad.isNotEmpty()) c.updateAAD(ad)
            val result = c.doFinal(ciphertext)
            nonce += 1
            result
        } catch (_: AEADBadTagException) {
            throw NoiseError("aead")
        } catch (_: GeneralSecurityException) {
            throw NoiseError("aead")
        }
    }
}
