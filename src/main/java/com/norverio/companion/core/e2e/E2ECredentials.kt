/*
 * Derives key material from a token: its SHA-256 hash keys an HMAC-SHA256 over a fixed label plus
 * an identifier, giving either a pre-shared key bound to a transport key's ID or an admission
 * value bound to a host ID. Each overload taking the raw token hashes it first and delegates.
 */
package com.norverio.companion.core.e2e

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

object E2ECredentials {
    const val KEY_ID_BYTES = 16
    const val HOST_ID_BYTES = 16
    private val PSK_LABEL = "omb-e2e psk v1".toByteArray(Charsets.UTF_8)
    private val ADMISSION_LABEL = "omb-relay admission v1".toByteArray(Charsets.UTF_8)

    fun credentialHash(token: String): ByteArray = E2EBytes.sha256(token.toByteArray(Charsets.UTF_8))
    /**
     * The key ID is the first 16 bytes of the public key's SHA-256.
     */
    fun keyId(transportPublicKey: ByteArray): ByteArray = E2EBytes.sha256(transportPublicKey).copyOf(KEY_ID_BYTES)
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun psk(credentialHash: ByteArray, keyId: ByteArray): ByteArray = E2EBytes.hmacSha256(credentialHash, PSK_LABEL, keyId)
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun psk(token: String, transportPublicKey: ByteArray): ByteArray = psk(credentialHash(token), keyId(transportPublicKey))
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun admission(credentialHash: ByteArray, hostId: ByteArray): ByteArray = E2EBytes.hmacSha256(credentialHash, ADMISSION_LABEL, hostId)
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun admission(token: String, hostId: ByteArray): ByteArray = admission(credentialHash(token), hostId)
    /**
     * Hashes the admission again and encodes the 32-byte digest as unpadded base64url, a
     * 43-character string.
     */
    fun admissionHash(admission: ByteArray): String = E2EBytes.base64Url(E2EBytes.sha256(admission))
}
