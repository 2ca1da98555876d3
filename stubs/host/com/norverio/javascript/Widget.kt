// Stand-in for the home screen and the system's app widget service: widgets placed from the app's manifest and their updates.
package com.norverio.javascript

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import expo.modules.kotlin.exception.CodedException
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * `widget <receiver> [ids]`: the user places the widget of the manifest's <receiver> (`.Name` or a
 * full class name) under each id, then the system asks the receiver to update them all.
 */
object Widget {
  fun update(js: JavaScript, rest: String) {
    val app = js.app
    val words = rest.trim().split(Regex("\\s+"), limit = 2)
    val provider = ComponentName.createRelative(app.packageName, words[0])
    val receiver = app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
    // The system takes only a receiver whose meta-data names an appwidget-provider resource.
    val parser = receiver.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
      ?: throw CodedException("ERR_NOT_A_WIDGET", "${words[0]} has no ${AppWidgetManager.META_DATA_APPWIDGET_PROVIDER} meta-data", null)
    while (parser.next() != XmlPullParser.START_TAG) continue
    if (parser.name != "appwidget-provider") throw CodedException("ERR_NOT_A_WIDGET", "${words[0]}'s widget info is <${parser.name}>", null)
    val manager = AppWidgetManager.getInstance(app)
    val info = AppWidgetProviderInfo().apply {
      this.provider = provider
      label = receiver.loadLabel(app.packageManager).toString()
    }
    if (manager.installedProviders.none { it.provider == provider }) shadowOf(manager).addInstalledProvider(info)
    for (id in Json.parse(words.getOrElse(1) { "[]" }) as List<*>) shadowOf(manager).bindAppWidgetId((id as Number).toInt(), provider)
    val ids = manager.getAppWidgetIds(provider)
    js.print("widgets ${info.label} " + Json.write(ids.toList()))
    app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
  }
}
