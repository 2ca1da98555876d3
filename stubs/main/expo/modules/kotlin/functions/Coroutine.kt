// Stand-in for expo-modules-core's AsyncFunctionBuilder and Coroutine: `AsyncFunction(name) Coroutine { }` with a suspending body.
package expo.modules.kotlin.functions

import expo.modules.kotlin.objects.ObjectDefinitionBuilder
import kotlin.reflect.typeOf

class AsyncFunctionBuilder(
  @PublishedApi internal val owner: ObjectDefinitionBuilder,
  @PublishedApi internal val name: String,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend () -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf()) { body() })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>())) { body(it[0] as P0) })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0, p1: P1) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0, p1: P1, p2: P2) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0, p1: P1, p2: P2, p3: P3) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) })

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5) -> R): SuspendFunctionComponent =
  owner.define(SuspendFunctionComponent(name, arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) })
