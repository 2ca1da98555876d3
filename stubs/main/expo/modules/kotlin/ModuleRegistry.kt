// Stand-in for expo-modules-core's ModuleRegistry and ModuleHolder: the app's modules by name, as JavaScript reaches them.
package expo.modules.kotlin

import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.JSTypeConverter
import expo.modules.kotlin.views.ViewManagerDefinition

class ModuleRegistry(private val appContext: AppContext) : Iterable<ModuleHolder> {
  private val holders = LinkedHashMap<String, ModuleHolder>()

  fun register(module: Module) {
    module.moduleAppContext = appContext
    val holder = ModuleHolder(module, module.definition())
    holders[holder.name] = holder
  }

  fun getModuleHolder(name: String): ModuleHolder? = holders[name]

  /** The view definition whose view class is [viewClass]. */
  fun viewManagerFor(viewClass: Class<out View>): ViewManagerDefinition? =
    holders.values.firstNotNullOfOrNull { holder -> holder.definition.viewManager?.takeIf { it.viewClass == viewClass } }

  override fun iterator(): Iterator<ModuleHolder> = holders.values.iterator()
}

class ModuleHolder(val module: Module, val definition: ModuleDefinitionData) {
  val name: String
    get() = definition.name

  private var observing = false

  /** Calls [function] with JavaScript [args]; the answer or the error goes to [promise]. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val component = definition.functions[function]
    if (component == null) {
      promise.reject(CodedException("ERR_FUNCTION_NOT_FOUND", "Module '$name' has no function '$function'", null))
      return
    }
    component.call(module.appContext, args, promise)
  }

  /** A constant's current value, as JavaScript reads it. */
  fun constant(constant: String): Any? {
    val getter = definition.constants[constant]
      ?: throw CodedException("ERR_CONSTANT_NOT_FOUND", "Module '$name' has no constant '$constant'", null)
    return JSTypeConverter.toJS(getter())
  }

  /** JavaScript's first listener was added. */
  fun startObserving() {
    if (observing) return
    observing = true
    definition.onStartObserving.forEach { it() }
  }

  /** JavaScript's last listener was removed. */
  fun stopObserving() {
    if (!observing) return
    observing = false
    definition.onStopObserving.forEach { it() }
  }
}
