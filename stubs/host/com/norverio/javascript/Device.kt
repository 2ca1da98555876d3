// Stand-in for the system's part that Robolectric leaves to its caller: running the services the app asks for, the activity's lifecycle, broadcasts.
package com.norverio.javascript

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import expo.modules.kotlin.exception.CodedException
import java.util.WeakHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The device a [JavaScript] session's app runs on; each command prints what the system did. */
class Device private constructor(private val js: JavaScript) {
  private val app = js.app
  private val running = LinkedHashMap<String, ServiceController<out Service>>()
  private var activity: ActivityController<out Activity>? = null
  private var startId = 0
  private var said = 0

  init {
    // Android creates the manifest's content providers as the process starts; Robolectric leaves them out.
    val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    app.packageManager.getPackageInfo(app.packageName, flags).providers?.forEach {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
  }

  /** Runs each service the app asked to start (creating it first), then destroys each it asked to stop. */
  fun services() {
    val shadow = shadowOf(app)
    val before = said
    while (true) start(shadow.nextStartedService ?: break)
    while (true) running[shadow.nextStoppedService?.component?.className ?: break]?.let(::destroy)
    if (said == before) say("ok")
  }

  /** The system ends a running service, as when it reclaims a background service. */
  fun end(name: String) {
    val controller = running.values.firstOrNull { it.get().javaClass.simpleName == name }
      ?: throw CodedException("ERR_SERVICE", "No running service $name", null)
    destroy(controller)
  }

  /** The user opens the app: its launcher activity is created, or the stopped one comes back. */
  fun foreground() {
    val current = activity
    if (current == null) {
      val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(launch.component!!.className) as Class<Activity>
      activity = Robolectric.buildActivity(type, launch).setup()
    } else {
      current.restart().resume()
    }
    say("activity ${activity!!.get().javaClass.simpleName} resumed")
  }

  /** The user leaves the app: the activity is paused and stopped. */
  fun background() {
    val current = activity ?: throw CodedException("ERR_ACTIVITY", "No activity is shown", null)
    current.pause().stop()
    say("activity ${current.get().javaClass.simpleName} stopped")
  }

  /** The system sends [action] to the receivers that listen for it. */
  fun broadcast(action: String) {
    app.sendBroadcast(Intent(action))
    say("ok")
  }

  /** Prints each activity the app asked the system to start. */
  fun activities() {
    val shadow = shadowOf(app)
    val before = said
    while (true) {
      val intent = shadow.nextStartedActivity ?: break
      val newTask = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0
      say("activity " + Json.write(mapOf("action" to intent.action, "data" to intent.dataString, "newTask" to newTask)))
    }
    if (said == before) say("ok")
  }

  private fun start(intent: Intent) {
    val name = intent.component!!.className
    val controller = running.getOrPut(name) {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }
    val service = controller.get()
    val mode = service.onStartCommand(intent, 0, ++startId)
    say("service ${service.javaClass.simpleName} started ${MODES[mode] ?: mode}")
    shadowOf(service).lastForegroundNotification?.let { show(shadowOf(service).lastForegroundNotificationId, it) }
    if (shadowOf(service).isStoppedBySelf) destroy(controller)
  }

  private fun destroy(controller: ServiceController<out Service>) {
    val service = controller.get()
    running.remove(service.javaClass.name)
    controller.destroy()
    say("service ${service.javaClass.simpleName} destroyed")
  }

  /** A foreground service's notification as the status bar shows it. */
  private fun show(id: Int, notification: Notification) {
    val extras = notification.extras
    val tap = notification.contentIntent?.let { shadowOf(it).savedIntent.component?.className }
    val shown =
      mapOf(
        "channel" to notification.channelId,
        "title" to extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        "text" to extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        "icon" to app.resources.getResourceEntryName(notification.smallIcon.resId),
        "ongoing" to (notification.flags and Notification.FLAG_ONGOING_EVENT != 0),
        "tap" to tap,
      )
    say("notification $id ${Json.write(shown)}")
  }

  private fun say(line: String) {
    said++
    js.print(line)
  }

  companion object {
    private val MODES = mapOf(Service.START_STICKY to "sticky", Service.START_NOT_STICKY to "not-sticky")
    private val devices = WeakHashMap<JavaScript, Device>()

    fun of(js: JavaScript): Device = devices.getOrPut(js) { Device(js) }
  }
}
