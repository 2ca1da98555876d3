package com.norverio.companion.core.e2e

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull

/**
 * Decodes a relay-entry `target` leniently through [RelayTarget.fromJson]. Returns null when the
 * decoder is not a JSON decoder; a null target is written as JSON null.
 */
object LenientRelayTargetSerializer : KSerializer<RelayTarget?> {
    /**
     * Uses the JsonElement descriptor because the target is read and written as a raw element.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): RelayTarget? {
        val jd = decoder as? JsonDecoder ?: return null
        // JSON null and malformed elements are passed to fromJson unchanged.
        return RelayTarget.fromJson(jd.decodeJsonElement())
    }

    /**
     * An encoder that isn't a JsonEncoder makes the cast throw.
     */
    override fun serialize(
        encoder: Encoder,
        value: RelayTarget?,
    ) = (encoder as JsonEncoder).encodeJsonElement(value?.toJson() ?: JsonNull)
}
