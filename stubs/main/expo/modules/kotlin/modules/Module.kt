// Stand-in for expo-modules-core's Module: the base class of every Expo module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.objects.FunctionDefinitions
import expo.modules.kotlin.types.JSTypeConverter

abstract class Module : FunctionDefinitions() {
  @PublishedApi
  internal var moduleAppContext: AppContext? = null

  @PublishedApi
  internal var moduleName: String = javaClass.simpleName

  /** The app context the module was created in; set before [definition] is read. */
  val appContext: AppContext
    get() = requireNotNull(moduleAppContext) { "The module ${javaClass.simpleName} is not attached to an app context" }

  abstract fun definition(): ModuleDefinitionData

  /** Sends [name] with [body] to JavaScript's listeners of this module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    @Suppress("UNCHECKED_CAST")
    appContext.eventEmitter?.emit(moduleName, name, JSTypeConverter.toJS(body) as Map<String, Any?>?)
  }
}
