// Stand-in for expo-modules-core's function components: what Function and AsyncFunction define, called from JavaScript.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.JSTypeConverter
import kotlin.reflect.KType
import kotlinx.coroutines.launch

/** A named function JavaScript calls with a list of JavaScript values, each converted to its declared type. */
abstract class AnyFunction(val name: String, private val argTypes: Array<KType>) {
  /**
   * Converts [args] to the declared types. Missing trailing arguments are allowed when their types are
   * nullable, as JavaScript's undefined.
   */
  fun convertArgs(args: List<Any?>): Array<Any?> {
    val required = argTypes.indexOfLast { !it.isMarkedNullable } + 1
    if (args.size < required || args.size > argTypes.size) {
      throw CodedException(
        "ERR_INVALID_ARGS_NUMBER",
        "Function '$name' received ${args.size} arguments, but ${argTypes.size} were expected",
        null,
      )
    }
    return Array(argTypes.size) { JSTypeConverter.convert(args.getOrNull(it), argTypes[it]) }
  }

  abstract fun call(appContext: AppContext, args: List<Any?>, promise: Promise)

  protected fun settle(promise: Promise, body: () -> Any?) {
    val value = try {
      JSTypeConverter.toJS(body())
    } catch (error: Throwable) {
      promise.reject(CodedException.from(error))
      return
    }
    promise.resolve(value)
  }
}

/** `Function`: runs at once on the caller's (JavaScript's) thread. */
class SyncFunctionComponent(name: String, argTypes: Array<KType>, private val body: (Array<Any?>) -> Any?) :
  AnyFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    settle(promise) { body(convertArgs(args)) }
  }
}

/** `AsyncFunction`: answers later, from the queue it runs on. */
abstract class AsyncFunction(name: String, argTypes: Array<KType>) : AnyFunction(name, argTypes) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunction {
    this.queue = queue
    return this
  }
}

class AsyncFunctionComponent(name: String, argTypes: Array<KType>, private val body: (Array<Any?>) -> Any?) :
  AsyncFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    val run = Runnable { settle(promise) { body(convertArgs(args)) } }
    when (queue) {
      Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      Queues.DEFAULT -> appContext.modulesQueue.launch { run.run() }
    }
  }
}

/** `AsyncFunction(name) Coroutine { }`: a suspending body run in the modules' coroutine scope. */
class SuspendFunctionComponent(
  name: String,
  argTypes: Array<KType>,
  private val body: suspend (Array<Any?>) -> Any?,
) : AsyncFunction(name, argTypes) {
  override fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    appContext.modulesQueue.launch {
      val value = try {
        JSTypeConverter.toJS(body(convertArgs(args)))
      } catch (error: Throwable) {
        promise.reject(CodedException.from(error))
        return@launch
      }
      promise.resolve(value)
    }
  }
}
