// Stand-in for expo-widgets' app widget provider (placeholder name): the widget named widgetName, drawn by JavaScript.
package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import expo.modules.widgets.ExpoWidgetsModule

/**
 * The receiver of the system's updates of the widget [widgetName]; each update goes with its widget
 * ids to JavaScript, which draws the widget.
 */
open class WidgetProviderBase(val widgetName: String) : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    ExpoWidgetsModule.update(widgetName, appWidgetIds)
  }
}
