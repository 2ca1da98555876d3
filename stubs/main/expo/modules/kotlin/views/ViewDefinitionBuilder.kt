// Stand-in for expo-modules-core's view definition: Prop, OnViewDidUpdateProps, OnViewDestroys, view functions and events.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AnyFunction
import expo.modules.kotlin.objects.ObjectDefinitionBuilder
import expo.modules.kotlin.types.JSTypeConverter
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(@PublishedApi internal val definedViewClass: KClass<T>) : ObjectDefinitionBuilder() {
  @PublishedApi
  internal val propSetters = LinkedHashMap<String, Pair<KType, (View, Any?) -> Unit>>()

  @PublishedApi
  internal val updateBlocks = ArrayList<(View) -> Unit>()

  @PublishedApi
  internal val destroyBlocks = ArrayList<(View) -> Unit>()

  /** A prop JavaScript sets on the view; its value is converted to [PropType]. */
  inline fun <reified ViewType : View, reified PropType> Prop(
    name: String,
    noinline body: (view: ViewType, prop: PropType) -> Unit,
  ) {
    propSetters[name] = typeOf<PropType>() to { view, value -> body(view as ViewType, value as PropType) }
  }

  /** Runs after each batch of props has been set. */
  inline fun <reified ViewType : View> OnViewDidUpdateProps(noinline body: (view: ViewType) -> Unit) {
    updateBlocks.add { body(it as ViewType) }
  }

  /** Runs when JavaScript drops the view. */
  inline fun <reified ViewType : View> OnViewDestroys(noinline body: (view: ViewType) -> Unit) {
    destroyBlocks.add { body(it as ViewType) }
  }

  @PublishedApi
  internal fun build() =
    ViewManagerDefinition(definedViewClass.java, propSetters, updateBlocks, destroyBlocks, functionComponents, eventNames)
}

/**
 * A module's view: how it is created, how props reach it, its functions (whose first argument is the
 * view) and the events it may send.
 */
class ViewManagerDefinition(
  val viewClass: Class<out View>,
  private val props: Map<String, Pair<KType, (View, Any?) -> Unit>>,
  private val onUpdate: List<(View) -> Unit>,
  private val onDestroy: List<(View) -> Unit>,
  val functions: Map<String, AnyFunction>,
  val eventNames: Set<String>,
) {
  /** A new view, built with its (Context, AppContext) constructor. */
  fun createView(context: Context, appContext: AppContext): View =
    viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Sets each known prop of [values] in order, then runs the props-updated blocks once. */
  fun setProps(view: View, values: Map<String, Any?>) {
    for ((name, value) in values) {
      val (type, setter) = props[name]
        ?: throw CodedException("ERR_UNKNOWN_PROP", "${viewClass.simpleName} has no prop '$name'", null)
      setter(view, JSTypeConverter.convert(value, type))
    }
    onUpdate.forEach { it(view) }
  }

  fun destroyView(view: View) {
    onDestroy.forEach { it(view) }
  }
}
