/*
 * Holds the end-to-end transport key plus an optional host ID and relay list, and converts it to
 * and from a versioned JSON object, either directly or as URL-safe base64 text. Every instance
 * comes out of the JSON parser: the constructor is private, and `of` assembles wire JSON and feeds
 * it back through `parse`, so the same validation covers built and received descriptors. The byte
 * arrays are copied on the way in and again on each read, so no caller can change the stored key
 * or host ID. Parse failures come back as a sealed result rather than as exceptions.
 */
package com.norverio.companion.core.e2e

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The long-lived secrets handed to the headless host: the E2E transport key, the
 * host identity, and the relay nodes to reach the host through.
 *
 * Self-hosted: `h`/`r` stay absent and any descriptor is direct-only.
 */
@Serializable(with = E2EDescriptorSerializer::class)
public class E2EDescriptor private constructor(
    transportKey: ByteArray,
    hostId: ByteArray?,
    public val relayNodes: List<String>,
    /** Optional route restriction carried on the wire as `routes`. */
    public val routes: Routes? = null,
) {
    /**
     * Copied so that later changes to the caller's array cannot alter this descriptor; the getters
     * below return fresh copies for the same reason.
     */
    private val key: ByteArray = transportKey.copyOf()
    private val host: ByteArray? = hostId?.copyOf()

    public val transportKey: ByteArray get() = key.copyOf()
    public val hostId: ByteArray? get() = host?.copyOf()
    /**
     * True only when a host ID and at least one relay node are both present; self-hosted
     * descriptors have neither.
     */
    public val hasRelay: Boolean get() = host != null && relayNodes.isNotEmpty()

    public val keyId: ByteArray get() = E2ECredentials.keyId(key)

    /**
     * Compares only the transport keys, using E2EBytes.constantTimeEquals; host, relays and routes
     * are ignored.
     */
    public fun hasSameKey(other: E2EDescriptor): Boolean =
        E2EBytes.constantTimeEquals(key, other.key)

    public sealed class Parse {
        public data class Ok(val descriptor: E2EDescriptor) : Parse()
        public data object UpdateRequired : Parse()
        public data class Invalid(val reason: String) : Parse()
    }

    /**
     * Produces the form that parse(String) accepts: compact JSON, then UTF-8 bytes, then URL-safe
     * base64.
     */
    public fun encoded(): String =
        E2EBytes.base64Url(toJson().toString().toByteArray(Charsets.UTF_8))

    /**
     * A route of LOCAL blocks the relay path even when relay data exists; ANY or no route leaves
     * it open.
     */
    public val reachableThroughRelay: Boolean get() = hasRelay && !restrictedToLocal

    public val restrictedToLocal: Boolean get() = routes == Routes.LOCAL

    /**
     * Compares the byte arrays by content and treats two null hosts as equal, so equality follows
     * the same four fields as hashCode.
     */
    public override fun equals(other: Any?): Boolean =
        other is E2EDescriptor &&
            key.contentEquals(other.key) &&
            (if (host != null && other.host != null) host.contentEquals(other.host) else host == other.host) &&
            relayNodes == other.relayNodes &&
            routes == other.routes

    public override fun hashCode(): Int =
        31 * (31 * (31 * (key.contentHashCode()) + (host?.contentHashCode() ?: 0)) + relayNodes.hashCode()) +
            (routes?.hashCode() ?: 0)

    /**
     * Writes `h` and `r` only as a pair, matching the relay_pair rule in parse, so the output
     * always parses back.
     */
    public fun toJson(): JsonObject = buildJsonObject {
        put("v", VERSION)
        put("k", E2EBytes.base64Url(key))
        if (host != null && relayNodes.isNotEmpty()) {
            put("h", E2EBytes.base64Url(host))
            put("r", JsonArray(relayNodes.map { JsonPrimitive(it) }))
        }
        routes?.let { put("routes", it.wire) }
    }

    /**
     * Shows only the key ID, the relay count and the route, never the key or host bytes.
     */
    public override fun toString(): String =
        "E2EDescriptor(keyId=${E2EBytes.hex(keyId)}, relay=${relayNodes.size}, routes=${routes?.wire})"

    /** What a descriptor asks the phone to route over. */
    public enum class Routes(public val wire: String) {
        ANY("any"),
        LOCAL("local"),
    }

    public companion object {
        public const val VERSION: Int = 1

        public const val MAX_RELAY_NODES: Int = 4

        /**
         * Accepts "relay" followed by a number from 1 to 99 without a leading zero, under one
         * fixed domain; "relay0" and "relay100" both fail.
         */
        private val RELAY_HOST: Regex = Regex("""^relay[1-9][0-9]?\.fleet\.example$""")

        public const val MAX_ENCODED_CHARS: Int = 1_024

        /** Whether [host] is one of the allowed relay node host names. */
        public fun isAllowedRelayNode(host: String): Boolean = RELAY_HOST.matches(host)

        /**
         * Decodes a descriptor from its canonical encoded form (URL-safe base64 of
         * the wire JSON).
         */
        public fun parse(encoded: String): Parse {
            if (encoded.isEmpty()) return Parse.Invalid("empty")
            // Runs before base64 decoding, so oversized input is rejected without being decoded.
            if (encoded.length > MAX_ENCODED_CHARS) return Parse.Invalid("too_long")
            val json = E2EBytes.fromBase64Url(encoded) ?: return Parse.Invalid("base64")
            val element = try {
                parser.parseToJsonElement(String(json, Charsets.UTF_8))
            } catch (e: Exception) {
                return Parse.Invalid("json")
            }
            return parse(element)
        }

        /**
         * Decodes a descriptor from its JSON object, checking the version first,
         * then the key, then the relay fields.
         */
        public fun parse(value: JsonElement): Parse {
            val obj = value as? JsonObject ?: return Parse.Invalid("json")
            // Rejects a string version, so "v":"1" is Invalid("version"), while 1.0 passes through
            // integer() as 1.
            val version = obj["v"].integer() ?: return Parse.Invalid("version")

            if (version < 1) return Parse.Invalid("version")
            // Runs before the key is checked, so a newer descriptor is reported as UpdateRequired
            // even if its other fields would not parse here.
            if (version > VERSION.toLong()) return Parse.UpdateRequired

            val keyText = (obj["k"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val keyBytes = keyText?.let { E2EBytes.fromBase64Url(it) }
            // The key must be URL-safe base64 that P256.isValidPublicKey accepts.
            if (keyBytes == null || !P256.isValidPublicKey(keyBytes)) {
                return Parse.Invalid("key")
            }

            // Self-hosted descriptors omit h/r; but if either is present both must be.
            val host = obj["h"]
            val relay = obj["r"]
            if ((host == null) != (relay == null)) return Parse.Invalid("relay_pair")
            // A present `routes` must be a string that exactly matches a known wire value; for
            // example "remote" or a number returns Invalid("routes").
            val routes = obj["routes"]?.let {
                val p = it as? JsonPrimitive
                if (p == null || !p.isString) return Parse.Invalid("routes")
                Routes.entries.firstOrNull { v -> v.wire == p.content }
                    ?: return Parse.Invalid("routes")
            }
            if (host == null) return Parse.Ok(E2EDescriptor(keyBytes, null, emptyList(), routes))

            val hostText = (host as? JsonPrimitive)?.takeIf { it.isString }?.content
            val hostBytes = hostText?.let { E2EBytes.fromBase64Url(it) }
            // The host ID must decode to exactly E2ECredentials.HOST_ID_BYTES bytes.
            if (hostBytes == null || hostBytes.size != E2ECredentials.HOST_ID_BYTES) return Parse.Invalid("host_id")

            val array = relay as? JsonArray ?: return Parse.Invalid("relays")
            // Allows 1 to MAX_RELAY_NODES (4) entries; duplicate entries are not rejected.
            if (array.size < 1 || array.size > MAX_RELAY_NODES) return Parse.Invalid("relays")
            val nodes = array.map { element ->
                val text = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                // A single non-string or disallowed entry causes the whole descriptor to be
                // rejected.
                if (text != null && isAllowedRelayNode(text)) text
                else return Parse.Invalid("relay_host")
            }
            return Parse.Ok(E2EDescriptor(keyBytes, hostBytes, nodes, routes))
        }

        /**
         * Builds a descriptor by running its wire JSON through [parse], so `of`
         * never returns a value that would not survive a round trip.
         */
        public fun of(
            transportKey: ByteArray,
            hostId: ByteArray?,
            relayNodes: List<String>,
            routes: Routes? = null,
        ): E2EDescriptor {
            val json = buildJsonObject {
                put("v", VERSION)
                put("k", E2EBytes.base64Url(transportKey))
                if (hostId != null) {
                    put("h", E2EBytes.base64Url(hostId))
                    put("r", JsonArray(relayNodes.map { JsonPrimitive(it) }))
                }
                if (routes != null) {
                    put("routes", routes.wire)
                }
            }
            // Any result other than Ok throws IllegalStateException; for example, a host ID with
            // an empty relay list gives Invalid("relays").
            return when (val parsed = parse(json)) {
                is Parse.Ok -> parsed.descriptor
                else -> error("invalid descriptor: $parsed")
            }
        }

        private val parser = Json {}

        /**
         * Accepts JSON numbers only. Integer text goes through toLongOrNull; anything else must be
         * a finite whole double within plus or minus 2^53 - 1, so 2.0 gives 2 and 2.5 gives null.
         */
        private fun kotlinx.serialization.json.JsonElement?.integer(): Long? {
            val p = this as? JsonPrimitive ?: return null
            if (p.isString) return null
            val text = p.content
            text.toLongOrNull()?.let { return it }
            val d = text.toDoubleOrNull() ?: return null
            if (d.isNaN() || d.isInfinite() || d != kotlin.math.floor(d)) return null
            if (kotlin.math.abs(d) > 9_007_199_254_740_991.0) return null // 2^53 - 1
            return d.toLong()
        }
    }
}
