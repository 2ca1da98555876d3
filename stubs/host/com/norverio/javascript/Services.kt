// Stand-in for the system's part in the app's services: it runs the services the app starts and ends those it stops.
package com.norverio.javascript

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's services as Android runs them: each start the app asked for is delivered to the service's
 * onStartCommand (created first if it is not running), each stop it asked for, and each stopSelf,
 * destroys it.
 */
class Services(private val app: Application) {
  private val running = LinkedHashMap<ComponentName, ServiceController<out Service>>()
  private var startId = 0

  /** Delivers the starts and stops asked for so far; answers one line for each service that changed. */
  fun deliver(): List<String> {
    val changes = mutableListOf<String>()
    val system = shadowOf(app)
    while (true) {
      val intent = system.nextStartedService ?: break
      val name = intent.component ?: continue
      @Suppress("UNCHECKED_CAST")
      val service = running.getOrPut(name) { Robolectric.buildService(Class.forName(name.className) as Class<Service>).create() }
      service.withIntent(intent).startCommand(0, ++startId)
      val foreground = shadowOf(service.get()).lastForegroundNotification != null
      changes += "service ${name.className} started" + if (foreground) " in the foreground" else ""
    }
    while (true) {
      val intent = system.nextStoppedService ?: break
      running.remove(intent.component)?.destroy()?.also { changes += "service ${intent.component!!.className} stopped" }
    }
    running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { (name, service) ->
      running.remove(name)
      service.destroy()
      changes += "service ${name.className} stopped itself"
    }
    return changes
  }

  /** The user taps the notification action titled [title]: its intent is sent. */
  fun tap(title: String) {
    val notifications = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
    val action = notifications.flatMap { it.notification.actions.orEmpty().asList() }.firstOrNull { it.title == title }
      ?: throw IllegalStateException("No notification action '$title'")
    action.actionIntent.send()
  }
}
