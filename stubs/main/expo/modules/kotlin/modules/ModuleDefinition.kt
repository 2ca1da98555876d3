// Stand-in for expo-modules-core's ModuleDefinition DSL: Name, Constant, Events, functions, lifecycle blocks and View.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.functions.AnyFunction
import expo.modules.kotlin.objects.ObjectDefinitionBuilder
import expo.modules.kotlin.views.ViewDefinitionBuilder
import expo.modules.kotlin.views.ViewManagerDefinition
import kotlin.reflect.KClass

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).also(block).build()

/** What a module's definition holds, read by the module registry. */
class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, AnyFunction>,
  val eventNames: Set<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onStartObserving: List<() -> Unit>,
  val onStopObserving: List<() -> Unit>,
  val viewManager: ViewManagerDefinition?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder(@PublishedApi internal val definedModule: Module) : ObjectDefinitionBuilder() {
  private var definedName: String? = null
  private val constantGetters = LinkedHashMap<String, () -> Any?>()
  private val createBlocks = ArrayList<() -> Unit>()
  private val destroyBlocks = ArrayList<() -> Unit>()
  private val startObservingBlocks = ArrayList<() -> Unit>()
  private val stopObservingBlocks = ArrayList<() -> Unit>()

  @PublishedApi
  internal var definedView: ViewManagerDefinition? = null

  /** The name JavaScript requires the module by. */
  fun Name(name: String) {
    definedName = name
  }

  /** A value JavaScript reads as a property of the module; [body] runs on each read. */
  fun <T> Constant(name: String, body: () -> T) {
    constantGetters[name] = body
  }

  /** Runs once all the app's modules exist. */
  fun OnCreate(body: () -> Unit) {
    createBlocks.add(body)
  }

  /** Runs when the React instance, and so the module, goes away. */
  fun OnDestroy(body: () -> Unit) {
    destroyBlocks.add(body)
  }

  /** Runs when JavaScript adds its first listener to the module's events. */
  fun OnStartObserving(body: () -> Unit) {
    startObservingBlocks.add(body)
  }

  /** Runs when JavaScript removes its last listener. */
  fun OnStopObserving(body: () -> Unit) {
    stopObservingBlocks.add(body)
  }

  /** The native view this module exports, created by JavaScript with props. */
  inline fun <reified T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    definedView = ViewDefinitionBuilder(viewClass).also(body).build()
  }

  @PublishedApi
  internal fun build(): ModuleDefinitionData {
    val name = definedName ?: definedModule.javaClass.simpleName
    definedModule.moduleName = name
    return ModuleDefinitionData(
      name,
      constantGetters,
      functionComponents,
      eventNames,
      createBlocks,
      destroyBlocks,
      startObservingBlocks,
      stopObservingBlocks,
      definedView,
    )
  }
}
