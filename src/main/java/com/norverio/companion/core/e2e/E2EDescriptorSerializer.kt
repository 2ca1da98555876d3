/*
 * Connects E2EDescriptor to kotlinx.serialization by writing the object from toJson() and reading
 * it back through E2EDescriptor.parse. Both directions require a JSON encoder or decoder.
 */
package com.norverio.companion.core.e2e

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder

/** Reads and writes an [E2EDescriptor] as its wire JSON object; JSON formats only. */
public object E2EDescriptorSerializer : KSerializer<E2EDescriptor> {
    /**
     * Borrows the descriptor of a generic JSON element, because the shape is checked by parse and
     * not by a declared schema.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: E2EDescriptor) {
        // Any encoder that is not JSON, such as a binary format, fails here.
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("E2EDescriptor is JSON only")
        json.encodeJsonElement(value.toJson())
    }

    override fun deserialize(decoder: Decoder): E2EDescriptor {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("E2EDescriptor is JSON only")
        // Turns the parse result into exceptions: UpdateRequired and Invalid each throw
        // SerializationException, and for Invalid the message includes the reason code, such as
        // "e2e: key".
        return when (val result = E2EDescriptor.parse(json.decodeJsonElement())) {
            is E2EDescriptor.Parse.Ok -> result.descriptor
            E2EDescriptor.Parse.UpdateRequired -> throw SerializationException("e2e: newer version")
            is E2EDescriptor.Parse.Invalid -> throw SerializationException("e2e: ${result.reason}")
        }
    }
}
