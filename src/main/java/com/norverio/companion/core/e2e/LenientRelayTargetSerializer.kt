package com.norverio.companion.core.e2e

import unnamed.Decoder
import unnamed.Encoder
import unnamed.JsonDecoder
import unnamed.JsonElement
import unnamed.JsonEncoder
import unnamed.JsonNull
import unnamed.KSerializer
import unnamed.SerialDescriptor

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
