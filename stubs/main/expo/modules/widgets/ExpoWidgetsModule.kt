// Stand-in for expo-widgets' Expo module: the JavaScript side that draws the app's widgets hears their updates here.
package expo.modules.widgets

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Sends each widget update to JavaScript as `onUpdate {name, widgetIds}`. Updates that come while
 * JavaScript is not listening wait and go out when it starts.
 */
class ExpoWidgetsModule : Module() {
  private var observing = false

  override fun definition() = ModuleDefinition {
    Name("ExpoWidgets")

    Events("onUpdate")

    OnCreate { synchronized(ExpoWidgetsModule) { current = this@ExpoWidgetsModule } }

    OnDestroy { synchronized(ExpoWidgetsModule) { if (current === this@ExpoWidgetsModule) current = null } }

    OnStartObserving {
      val waiting = synchronized(ExpoWidgetsModule) {
        observing = true
        pending.toList().also { pending.clear() }
      }
      waiting.forEach { sendEvent("onUpdate", it) }
    }

    OnStopObserving { synchronized(ExpoWidgetsModule) { observing = false } }
  }

  companion object {
    private var current: ExpoWidgetsModule? = null
    private val pending = ArrayList<Map<String, Any?>>()

    /** Hands the update of the widget [name]'s instances [widgetIds] to JavaScript. */
    fun update(name: String, widgetIds: IntArray) {
      val body = mapOf("name" to name, "widgetIds" to widgetIds.toList())
      val module = synchronized(this) {
        current?.takeIf { it.observing } ?: run {
          pending.add(body)
          return
        }
      }
      module.sendEvent("onUpdate", body)
    }
  }
}
