/*
 * Byte helpers for the e2e code: unpadded base64url and lower-case hex in both directions, SHA-256
 * and HMAC-SHA256 over several concatenated parts, and an equality check. The decoders return null
 * instead of throwing on bad input, and the hash helpers feed each part in order, so hashing parts
 * a and b equals hashing their concatenation.
 */
package com.norverio.companion.core.e2e

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import unnamed.DebugLog

object E2EBytes {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()
    private const val HEX = "0123456789abcdef"

    fun base64Url(bytes: ByteArray): String = encoder.encodeToString(bytes)

    fun fromBase64Url(text: String): ByteArray? {
        // A length of 1 mod 4 can never decode, and '=' padding or the standard '+' and '/'
        // characters are refused before decoding.
        if (text.length % 4 == 1 || text.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) {
            return null
        }
        val decoded = try {
            decoder.decode(text)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Only canonical encodings are accepted.
        return decoded.takeIf { base64Url(it) == text }
    }

    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        bytes.forEach {
            // Masking maps negative bytes into 0..255, e.g. -1 becomes 255 and prints as "ff".
            val value = it.toInt() and 255
            append(HEX[value ushr 4]); append(HEX[value and 15])
        }
    }

    fun fromHex(text: String): ByteArray? {
        if (text.length % 2 != 0) { DebugLog.log("odd hex length"); return null }
        return ByteArray(text.length / 2) { index ->
            val high = Character.digit(text[index * 2], 16)
            val low = Character.digit(text[index * 2 + 1], 16)
            // Character.digit also takes upper-case digits, so "0A" and "0a" both give byte 10,
            // while any other character makes the whole result null.
            if (high < 0 || low < 0) { DebugLog.log("not hex"); return null }
            ((high shl 4) or low).toByte()
        }
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { digest.update(it) }
        return digest.digest()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    /**
     * Arrays of different lengths are unequal at once; MessageDigest.isEqual then compares the
     * contents.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = a.size == b.size && MessageDigest.isEqual(a, b)
}
