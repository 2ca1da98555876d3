// Stand-in for expo-modules-core's records: a class whose @Field properties are filled from a JavaScript object.
package expo.modules.kotlin.records

/** Marks a class that JavaScript passes as a plain object; its [Field] properties are set from the object's keys. */
interface Record

/** A record property set from the JavaScript key [key], or from the property's own name when [key] is empty. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
