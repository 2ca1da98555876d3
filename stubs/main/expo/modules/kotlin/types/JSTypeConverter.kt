// Stand-in for expo-modules-core's type converters: JavaScript values to the Kotlin types functions declare, and back.
package expo.modules.kotlin.types

import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KType
import kotlin.reflect.javaType

/**
 * JavaScript values are null, Boolean, Double, String, List and Map<String, Any?>. [convert] turns one
 * into the type a function parameter, prop or record field declares; [toJS] turns a Kotlin answer into one.
 */
object JSTypeConverter {
  @OptIn(ExperimentalStdlibApi::class)
  fun convert(value: Any?, type: KType): Any? = convert(value, type.javaType, type.isMarkedNullable)

  fun convert(value: Any?, type: Type, nullable: Boolean): Any? {
    if (value == null) {
      if (nullable) return null
      throw castError(value, type)
    }
    val raw = rawClass(type)
    return when {
      raw == Any::class.java -> value
      raw == String::class.java -> value as? String ?: throw castError(value, type)
      raw == java.lang.Boolean::class.java || raw == java.lang.Boolean.TYPE ->
        value as? Boolean ?: throw castError(value, type)
      isNumber(raw) -> number(value as? Number ?: throw castError(value, type), raw)
      Record::class.java.isAssignableFrom(raw) -> record(value as? Map<*, *> ?: throw castError(value, type), raw)
      List::class.java.isAssignableFrom(raw) || raw == Collection::class.java || raw == Iterable::class.java -> {
        val items = value as? List<*> ?: throw castError(value, type)
        val item = argument(type, 0)
        items.map { convert(it, item, true) }
      }
      Map::class.java.isAssignableFrom(raw) -> {
        val entries = value as? Map<*, *> ?: throw castError(value, type)
        val item = argument(type, 1)
        entries.entries.associate { (k, v) -> k.toString() to convert(v, item, true) }
      }
      raw.isInstance(value) -> value
      else -> throw castError(value, type)
    }
  }

  /** A Kotlin answer as a JavaScript value; Unit is undefined (null here). */
  fun toJS(value: Any?): Any? =
    when (value) {
      null, Unit -> null
      is String, is Boolean -> value
      is Number -> value
      is Char -> value.toString()
      is Enum<*> -> value.name
      is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toJS(v) }
      is Iterable<*> -> value.map { toJS(it) }
      is Array<*> -> value.map { toJS(it) }
      is ByteArray -> value.map { it.toInt() and 0xff }
      is IntArray -> value.toList()
      is DoubleArray -> value.toList()
      is Bundle -> value.keySet().associateWith { @Suppress("DEPRECATION") toJS(value.get(it)) }
      is Record -> fields(value.javaClass).associate { (key, field) -> key to toJS(field.get(value)) }
      else -> value.toString()
    }

  private fun record(value: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for ((key, field) in fields(type)) {
      if (!value.containsKey(key) || value[key] == null) continue
      field.set(record, convert(value[key], field.genericType, false))
    }
    return record
  }

  private fun fields(type: Class<*>): List<Pair<String, java.lang.reflect.Field>> =
    generateSequence(type) { it.superclass }
      .flatMap { it.declaredFields.asSequence() }
      .filter { !Modifier.isStatic(it.modifiers) }
      .mapNotNull { field ->
        val annotation = field.getAnnotation(Field::class.java) ?: return@mapNotNull null
        field.isAccessible = true
        annotation.key.ifEmpty { field.name } to field
      }
      .toList()

  private fun number(value: Number, type: Class<*>): Any =
    when (type) {
      java.lang.Integer::class.java, java.lang.Integer.TYPE -> value.toInt()
      java.lang.Long::class.java, java.lang.Long.TYPE -> value.toLong()
      java.lang.Float::class.java, java.lang.Float.TYPE -> value.toFloat()
      java.lang.Short::class.java, java.lang.Short.TYPE -> value.toShort()
      java.lang.Byte::class.java, java.lang.Byte.TYPE -> value.toByte()
      else -> value.toDouble()
    }

  private fun isNumber(type: Class<*>): Boolean =
    type == Number::class.java || java.lang.Number::class.java.isAssignableFrom(type) ||
      (type.isPrimitive && type != java.lang.Boolean.TYPE && type != Character.TYPE && type != Void.TYPE)

  private fun argument(type: Type, index: Int): Type =
    (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index)?.let {
      if (it is WildcardType) it.upperBounds.first() else it
    } ?: Any::class.java

  private fun rawClass(type: Type): Class<*> =
    when (type) {
      is Class<*> -> type
      is ParameterizedType -> rawClass(type.rawType)
      is WildcardType -> rawClass(type.upperBounds.first())
      else -> Any::class.java
    }

  private fun castError(value: Any?, type: Type) =
    CodedException(
      "ERR_ARGUMENT_CAST",
      "Cannot convert '${value}' (${value?.javaClass?.simpleName ?: "null"}) to ${type.typeName}",
      null,
    )
}
