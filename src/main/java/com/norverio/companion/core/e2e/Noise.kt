package com.norverio.companion.core.e2e

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for the Noise_NKpsk0_P256_AESGCM_SHA256 handshake: constants, prologue, HKDF,
 * AEAD nonces and the JSON handshake payloads.
 */
object Noise {

    /**
     * Noise hashes this name into the initial handshake state, so it must match the peer byte for
     * byte.
     */
    const val PROTOCOL_NAME = "Noise_NKpsk0_P256_AESGCM_SHA256"

    /**
     * An uncompressed P-256 point: 0x04 followed by 32-byte X and 32-byte Y.
     */
    const val PUBLIC_KEY_BYTES = 65
    const val TAG_BYTES = 16
    /** Transport byte inside the prologue: the relay route. */
    const val TRANSPORT_RELAY: Byte = 0x01
    /** Transport byte inside the prologue: the direct route. */
    const val TRANSPORT_DIRECT: Byte = 0x02

    /**
     * Default configuration, so parsing is strict JSON.
     */
    private val parser = Json { }

    /**
     * Prologue = "omb-e2e/1" || 0x00 || transport. Binds the handshake to the protocol
     * version and to the route it runs over.
     */
    fun prologue(transport: Byte): ByteArray =
        "omb-e2e/1".toByteArray(Charsets.UTF_8) + byteArrayOf(0x00, transport)

    /** Smallest handshake message: an ephemeral key plus the tag of an empty payload. */
    const val MIN_HANDSHAKE_MESSAGE = 81

    /** conn is 128 bits. */
    const val CONN_BYTES = 16

    data class Payload1(val conn: String, val app: String?)

    fun encodePayload1(conn: ByteArray, app: String): ByteArray {
        /**
         * app goes through JSON escaping. The base64url conn needs none.
         */
        val appPart = ""","app":${jsonString(app)}"""
        return """{"v":1,"conn":"${E2EBytes.base64Url(conn)}"$appPart}""".toByteArray(Charsets.UTF_8)
    }

    fun parsePayload1(bytes: ByteArray): Payload1? {
        // The size is checked before any parsing, so oversized input never reaches the JSON
        // parser.
        if (bytes.size > MAX_HANDSHAKE_PAYLOAD) return null
        val obj = jsonObject(bytes) ?: return null
        if (!isVersionOne(obj["v"])) return null
        // conn is kept in its base64url text form, which is what checkPayload2 compares against.
        val conn = (obj["conn"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val raw = E2EBytes.fromBase64Url(conn) ?: return null
        if (raw.size != CONN_BYTES) return null
        // An absent app gives null. A non-string app, or one over 40 chars, makes the whole
        // function return null.
        val app = obj["app"]?.let {
            val primitive = it as? JsonPrimitive ?: return null
            if (!primitive.isString || primitive.content.length > MAX_APP_CHARS) return null
            primitive.content
        }
        return Payload1(conn, app)
    }

    fun encodePayload2(conn: String): ByteArray =
        """{"v":1,"conn":${jsonString(conn)}}""".toByteArray(Charsets.UTF_8)

    /** Result of [checkPayload2]: OK, a bad or missing version (VERSION), or a conn that
     * doesn't match the expected one (CONN). */
    enum class Payload2Check { OK, VERSION, CONN }

    fun checkPayload2(bytes: ByteArray, conn: String): Payload2Check {
        // Oversized or unparsable payloads are reported as VERSION, never CONN.
        if (bytes.size > MAX_HANDSHAKE_PAYLOAD) return Payload2Check.VERSION
        val obj = jsonObject(bytes) ?: return Payload2Check.VERSION
        if (!isVersionOne(obj["v"])) return Payload2Check.VERSION
        // A missing or non-string conn becomes null, which fails the comparison as CONN.
        val claimed = (obj["conn"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return if (claimed == conn) Payload2Check.OK else Payload2Check.CONN
    }

    /** Parses UTF-8 JSON; null unless it is an object. */
    private fun jsonObject(bytes: ByteArray): JsonObject? =
        try {
            // decodeToString() replaces malformed UTF-8 instead of throwing.
            parser.parseToJsonElement(bytes.decodeToString()) as? JsonObject
        } catch (e: Exception) {
            null
        }

    /** A quoted, escaped JSON string literal. */
    private fun jsonString(value: String): String = JsonPrimitive(value).toString()

    /** JSON v accepts 1 and 1.0, rejects 1.2, '1', true: decimals parse numerically exact. */
    private fun isVersionOne(v: JsonElement?): Boolean {
        val primitive = v as? JsonPrimitive ?: return false
        if (primitive.isString || v is JsonNull) return false
        // Numeric forms such as 1e0 also pass, since they parse to 1.0.
        return primitive.content.toDoubleOrNull() == 1.0
    }

    /**
     * HKDF per Noise: prk = HMAC(chaining, ikm); o1 = HMAC(prk, 0x01);
     * o(i) = HMAC(prk, o(i-1) || i). Only 2 or 3 outputs are allowed.
     */
    fun hkdf(chainingKey: ByteArray, ikm: ByteArray, outputs: Int): List<ByteArray> {
        // Noise only ever asks for two or three HKDF outputs.
        require(outputs == 2 || outputs == 3)
        val prk = E2EBytes.hmacSha256(chainingKey, ikm)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val result = ArrayList<ByteArray>(outputs)
        var previous = ByteArray(0)
        for (i in 1..outputs) {
            // previous starts empty, so o1 is HMAC(prk, 0x01). doFinal() resets the Mac for the
            // next round.
            mac.update(previous)
            mac.update(i.toByte())
            previous = mac.doFinal()
            result.add(previous)
        }
        return result
    }

    /** AEAD nonce: 4 zero bytes, uint64 big-endian counter. */
    fun nonceBytes(n: Long): ByteArray {
        val out = ByteArray(12)
        // For n = 1 the 12 bytes are eleven zeros and a final 0x01.
        for (i in 0..7) out[4 + i] = (n ushr (8 * (7 - i))).toByte()
        return out
    }

    /**
     * 2^32 = 4294967296.
     */
    const val NONCE_LIMIT = 1L shl 32

    /** Maximum record size, tag included. */
    const val MAX_RECORD_BYTES = 65535
    /**
     * 65535 - 16 = 65519.
     */
    const val MAX_RECORD_PLAINTEXT = MAX_RECORD_BYTES - TAG_BYTES // 65519

    /**
     * 10 seconds.
     */
    const val HANDSHAKE_DEADLINE_MS = 10_000L

    /** Larger handshake payloads are rejected. */
    const val MAX_HANDSHAKE_PAYLOAD = 512

    /** Largest handshake message: an ephemeral key plus the largest payload and its tag. */
    const val MAX_HANDSHAKE_MESSAGE = PUBLIC_KEY_BYTES + MAX_HANDSHAKE_PAYLOAD + TAG_BYTES

    /**
     * Counted in UTF-16 chars via String.length, not in bytes.
     */
    const val MAX_APP_CHARS = 40
}
