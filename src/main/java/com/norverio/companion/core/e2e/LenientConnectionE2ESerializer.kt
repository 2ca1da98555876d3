/*
 * Decodes a `connection` JSON value into a ConnectionE2E, yielding null rather than throwing on
 * bad content, and writes non-null values in the strict generated shape. Decoding reads the raw
 * element first, then runs the generated serializer under a lenient Json.
 */
package com.norverio.companion.core.e2e

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull

/**
 * Decodes a `connection` value leniently: returns null, instead of throwing, when the payload is
 * absent, JSON null, or doesn't parse as a [ConnectionE2E]. Serialization writes the strict shape.
 */
object LenientConnectionE2ESerializer : KSerializer<ConnectionE2E?> {
    /**
     * The value is handled as a raw JsonElement, so its descriptor is borrowed.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    private val strict: KSerializer<ConnectionE2E> = ConnectionE2E.serializer()
    private val lenientJson =
        Json {
            isLenient = true
        }

    override fun deserialize(decoder: Decoder): ConnectionE2E? {
        // A non-JSON decoder returns null before reading anything.
        val jd = decoder as? JsonDecoder ?: return null
        val element = jd.decodeJsonElement()
        if (element is JsonNull) return null
        // runCatching turns any decode failure, such as a wrong-typed field, into null.
        return runCatching { lenientJson.decodeFromJsonElement(strict, element) }.getOrNull()
    }

    override fun serialize(
        encoder: Encoder,
        value: ConnectionE2E?,
    ) {
        val je = encoder as JsonEncoder
        if (value == null) {
            je.encodeJsonElement(JsonNull)
        } else {
            // Uses the encoder's own Json, not lenientJson, so the caller's configuration shapes
            // the output.
            je.encodeJsonElement(je.json.encodeToJsonElement(strict, value))
        }
    }
}
