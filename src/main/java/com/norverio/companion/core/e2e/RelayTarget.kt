package com.norverio.companion.core.e2e

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The relay lane's target: the 16-byte host ID it serves and the relay nodes to dial.
 */
public class RelayTarget private constructor(
    hostId: ByteArray,
    /** The relay nodes to dial. */
    public val nodes: List<String>,
) {
    /**
     * A private copy, so later writes to the caller's array cannot change this target.
     */
    private val host: ByteArray = hostId.copyOf()

    /** Copy out the 16-byte host ID. */
    public val hostId: ByteArray
        get() = host.copyOf()

    /**
     * Arrays compare by identity, so the host is compared by content and hashed to match.
     */
    override fun equals(other: Any?): Boolean =
        other is RelayTarget && host.contentEquals(other.host) && nodes == other.nodes

    override fun hashCode(): Int = 31 * host.contentHashCode() + nodes.hashCode()

    /**
     * Writes "h" as the base64url host and "r" as an array of node strings, the keys fromJson
     * reads back.
     */
    public fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("h", JsonPrimitive(E2EBytes.base64Url(host)))
        put("r", JsonArray(buildList<JsonElement> { for (n in nodes) add(JsonPrimitive(n)) }))
    })

    /**
     * The host ID is kept out of the string form.
     */
    override fun toString(): String = "RelayTarget(nodes=$nodes)"

    public companion object {
        /**
         * A validated relay lane, or null: the host ID must be 16 bytes, there must be 1 to 4
         * nodes, and every node must pass [E2EDescriptor.isAllowedRelayNode].
         */
        public fun of(hostId: ByteArray?, nodes: List<String>): RelayTarget? {
            if (hostId == null || hostId.size != E2ECredentials.HOST_ID_BYTES) return null
            if (nodes.size !in 1..E2EDescriptor.MAX_RELAY_NODES) return null
            if (nodes.any { !E2EDescriptor.isAllowedRelayNode(it) }) return null
            return RelayTarget(hostId, nodes)
        }

        /** Convenience: the target a [descriptor] carries, null when it has no relay lane. */
        public fun of(descriptor: E2EDescriptor): RelayTarget? =
            if (descriptor.hasRelay) of(descriptor.hostId, descriptor.relayNodes) else null

        public fun fromJson(value: JsonElement): RelayTarget? {
            val obj = value as? JsonObject ?: return null
            // A missing or non-string "h", or a failed decode, yields null, which of() rejects. A
            // decoded length other than 16 is rejected too.
            val host = (obj["h"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.content?.let { E2EBytes.fromBase64Url(it) }
            // The inner return leaves fromJson itself, so one non-string node rejects the whole
            // target.
            val nodes = (obj["r"] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { s -> s.isString }?.content ?: return null }
                ?: return null
            return of(host, nodes)
        }
    }
}
