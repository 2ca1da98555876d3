/*
 * Encodes an endpoint as a Wire record of url, kind and priority, and decodes by reading that
 * record and passing its fields to CompanionEndpoint.create, so construction's checks also guard
 * decoded data.
 */
package com.norverio.companion.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [CompanionEndpoint] as a nested object of its url, kind and priority.
 *
 * Decoding fails for any endpoint that [CompanionEndpoint.create] rejects.
 */
internal object CompanionEndpointSerializer : KSerializer<CompanionEndpoint> {
    @Serializable
    internal data class Wire(
        val url: String,
        val kind: CompanionEndpointKind,
        val priority: Int,
    )

    /**
     * Taking the descriptor from Wire keeps the declared shape identical to what serialize and
     * deserialize write and read.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun deserialize(decoder: Decoder): CompanionEndpoint {
        val wire = Wire.serializer().deserialize(decoder)
        // A null from create becomes an exception, so decoding never returns an unchecked
        // endpoint.
        return CompanionEndpoint.create(wire.url, wire.kind, wire.priority)
            ?: throw SerializationException(
                "Companion endpoints must be absolute authorities; hosted routes require HTTPS and tailnet routes require an HTTP .ts.net name.",
            )
    }

    override fun serialize(encoder: Encoder, value: CompanionEndpoint) {
        Wire.serializer().serialize(encoder, Wire(value.url, value.kind, value.priority))
    }
}
