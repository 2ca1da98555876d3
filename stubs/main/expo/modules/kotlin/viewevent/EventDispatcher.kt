// Stand-in for expo-modules-core's view event dispatcher: a view's `by EventDispatcher()` callbacks to JavaScript.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.types.JSTypeConverter
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** An event callback named after its property; the view's definition must declare it in `Events(...)`. */
@Suppress("FunctionName")
@JvmName("MapEventDispatcher")
fun View.EventDispatcher(): ViewEventDelegate<Map<String, Any>> = ViewEventDelegate(this)

class ViewEventDelegate<T>(private val view: View) {
  private var callback: ViewEventCallback<T>? = null

  operator fun getValue(thisRef: View, property: KProperty<*>): ViewEventCallback<T> {
    callback?.let { return it }
    val appContext = (view as? ExpoView)?.appContext
      ?: throw IllegalStateException("${view.javaClass.simpleName} is not an ExpoView")
    val declared = appContext.registry.viewManagerFor(view.javaClass)?.eventNames.orEmpty()
    if (property.name !in declared) {
      throw IllegalArgumentException(
        "${view.javaClass.simpleName} sends '${property.name}', which its view definition does not declare in Events(...)",
      )
    }
    return ViewEventCallback<T>(property.name, view).also { callback = it }
  }
}

class ViewEventCallback<T>(private val name: String, private val view: View) {
  operator fun invoke(arg: T) {
    val appContext = (view as ExpoView).appContext
    @Suppress("UNCHECKED_CAST")
    appContext.eventEmitter?.emit(view.id, name, JSTypeConverter.toJS(arg) as Map<String, Any?>?)
  }
}
