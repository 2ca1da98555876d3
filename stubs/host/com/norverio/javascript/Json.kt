// Stand-in for JavaScript's JSON: JavaScript values (null, Boolean, Double, String, List, Map) read from and written as JSON text.
package com.norverio.javascript

import kotlinx.serialization.json.Json as KJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double

object Json {
  /** Parses [text]; every number is a Double, as in JavaScript. */
  fun parse(text: String): Any? = value(KJson.parseToJsonElement(text))

  fun write(value: Any?): String =
    when (value) {
      null, Unit -> "null"
      is Boolean -> value.toString()
      is Number -> number(value.toDouble())
      is String -> JsonPrimitive(value).toString()
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) -> write(k.toString()) + ":" + write(v) }
      is Iterable<*> -> value.joinToString(",", "[", "]") { write(it) }
      is Array<*> -> value.joinToString(",", "[", "]") { write(it) }
      else -> write(value.toString())
    }

  /**
   * Unlike JavaScript, a fraction of magnitude 10^7 or more or below 10^-3 comes out in Java's
   * form: 0.0001 writes as "1.0E-4" where JavaScript writes 0.0001.
   */
  private fun number(value: Double): String =
    when {
      value.isNaN() || value.isInfinite() -> "null"
      value == Math.rint(value) && Math.abs(value) < 9.007199254740992E15 -> value.toLong().toString()
      else -> value.toString()
    }

  private fun value(element: JsonElement): Any? =
    when (element) {
      is JsonNull -> null
      is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.double
      is JsonArray -> element.map { value(it) }
      is JsonObject -> element.mapValues { value(it.value) }
    }
}
