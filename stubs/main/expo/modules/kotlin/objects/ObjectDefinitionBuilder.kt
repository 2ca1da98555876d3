// Stand-in for expo-modules-core's ObjectDefinitionBuilder: Function, AsyncFunction and Events, shared by modules and views.
package expo.modules.kotlin.objects

import expo.modules.kotlin.functions.AnyFunction
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import kotlin.reflect.typeOf

/**
 * Functions take up to six arguments; each argument's declared type is kept so that JavaScript values
 * can be converted to it when the function is called. The argument-less forms are members here and
 * the forms with arguments are member extensions of [FunctionDefinitions] (which every module is), so
 * a lambda without parameters resolves to the argument-less form first.
 */
@Suppress("FunctionName")
open class ObjectDefinitionBuilder {
  @PublishedApi
  internal val functionComponents = LinkedHashMap<String, AnyFunction>()

  @PublishedApi
  internal val eventNames = LinkedHashSet<String>()

  /** Names the events JavaScript can listen to. */
  fun Events(vararg events: String) {
    eventNames.addAll(events)
  }

  @PublishedApi
  internal fun <T : AnyFunction> define(function: T): T {
    functionComponents[function.name] = function
    return function
  }

  /** Starts an async function whose body is given with `Coroutine`. */
  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(this, name)

  /** A function JavaScript calls synchronously. */
  inline fun <reified R> Function(name: String, crossinline body: () -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf()) { body() })

  /** A function whose answer reaches JavaScript as a promise. */
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf()) { body() })
}

/** The Function and AsyncFunction forms with one to six arguments. */
@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class FunctionDefinitions {

  inline fun <reified R, reified P0> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0, p1: P1) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0, p1: P1, p2: P2) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ObjectDefinitionBuilder.Function(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5) -> R): SyncFunctionComponent =
    define(SyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) })

  inline fun <reified R, reified P0> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1, p2: P2) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) })

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5) -> R): AsyncFunction =
    define(AsyncFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) })
}
