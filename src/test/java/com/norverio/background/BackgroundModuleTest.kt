/*
 * Checks the MausBotBackground module's Always On switch in two ways: through a booted JavaScript
 * harness whose output lines are collected in order, and through an Expo AppContext built directly
 * over a context that refuses foreground-service starts. The first test turns the switch on and
 * off. It checks the sticky AlwaysOnService, its notification and channel, the
 * battery-optimization request and the process-wide AlwaysOnState flag. The second test covers a
 * refused start from the module, a refused foreground inside the service, and an app that is
 * already exempt from battery optimizations.
 */
package com.norverio.background

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.os.PowerManager
import com.facebook.react.bridge.ReactApplicationContext
import com.norverio.javascript.JavaScript
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MausBotBackground's Always On switch as JavaScript reaches it through the app's module list. */
@RunWith(RobolectricTestRunner::class)
class BackgroundModuleTest {
  /**
   * The same application instance backs the harness, the notification channel lookup and the
   * power-manager shadow, so all of them see one process state.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val out = mutableListOf<String>()
  /**
   * Every line the harness prints is appended to out through this callback.
   */
  private val js = JavaScript.boot(app) { out += it }

  /**
   * Clearing first means each call returns only the lines caused by its own commands. toList hands
   * back a copy, so a later clear can't change a list that is already being asserted.
   */
  private fun run(vararg lines: String): List<String> {
    out.clear()
    lines.forEach(js::run)
    return out.toList()
  }

  @Test
  fun alwaysOnIsStoredRunsItsServiceAndStops() {
    // Before anything is set, the device can stay connected but Always On reads false.
    assertEquals(listOf("result true", "result false"), run("MausBotBackground.canStayConnected", "MausBotBackground.alwaysOn"))
    // Expected order: the setter resolves true, "services" reports the sticky start and its
    // ongoing notification, "activities" reports the battery-optimization settings request for
    // this package, and the getter then reads true back.
    assertEquals(
      listOf(
        "result true",
        "service AlwaysOnService started sticky",
        "notification 1 {\"channel\":\"always_on_status\",\"title\":\"MausBot is always on\",\"text\":\"Staying connected " +
          "in the background.\",\"icon\":\"ic_maus_mark\",\"ongoing\":true,\"tap\":\"com.norverio.companion.MainActivity\"}",
        "activity {\"action\":\"android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS\",\"data\":\"package:com.norverio.companion\"," +
          "\"newTask\":true}",
        "result true",
      ),
      run("MausBotBackground.setAlwaysOn true", "services", "activities", "MausBotBackground.alwaysOn"),
    )
    // The channel is read straight from NotificationManager, so the name, low importance and
    // disabled badge are what the system actually registered.
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(AlwaysOnService.CHANNEL_ID)
    assertEquals(listOf("Always On", NotificationManager.IMPORTANCE_LOW, false), listOf(channel.name, channel.importance, channel.canShowBadge()))
    assertTrue(AlwaysOnState.active)

    // Turning the switch off resolves false, destroys the service and is stored, so the getter
    // reads false again.
    assertEquals(
      listOf("result false", "service AlwaysOnService destroyed", "result false"),
      run("MausBotBackground.setAlwaysOn false", "services", "MausBotBackground.alwaysOn"),
    )
    assertFalse(AlwaysOnState.active)
  }

  @Test
  fun refusalsLeaveAlwaysOnOffAndAnExemptAppIsNotAsked() {
    // The system refuses the foreground-service start: JavaScript hears false and nothing is stored.
    val refusing =
      object : ContextWrapper(app) {
        // Returning the wrapper itself keeps code that calls getApplicationContext on this wrapper
        // instead of escaping to the real application, whose startForegroundService would succeed.
        override fun getApplicationContext() = this

        // Every foreground-service start throws, as Android does when an app may not start one
        // from the background.
        override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("background")
      }
    // A registry that holds only BackgroundModule, so the call below bypasses the JavaScript
    // harness and its ready-made context.
    val modules =
      AppContext(
        object : ModulesProvider {
          override fun getModulesList() = listOf(BackgroundModule::class.java)
        },
        ReactApplicationContext(refusing),
      )
    // The promise completes this future: resolve gives a value, and reject makes get throw. A
    // refusal therefore has to arrive as a resolved false for the assertion below to pass.
    val answer = CompletableFuture<Any?>()
    modules.registry.getModuleHolder("MausBotBackground")!!.call(
      "setAlwaysOn",
      listOf(true),
      object : Promise {
        override fun resolve(value: Any?) {
          answer.complete(value)
        }

        override fun reject(exception: CodedException) {
          answer.completeExceptionally(exception)
        }
      },
    )
    assertEquals(false, answer.get(10, TimeUnit.SECONDS))
    assertFalse(AlwaysOnPreferences(app).enabled)

    // The service itself refused the foreground: it stops itself, is not restarted and Always On stays off.
    val service = Robolectric.buildService(AlwaysOnService::class.java).create().get()
    // The service's own startForeground now throws, which simulates the system refusing it after
    // the service was created.
    shadowOf(service).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("refused"))
    // START_NOT_STICKY keeps the system from restarting the service after it stops itself.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertFalse(AlwaysOnState.active)

    // Once the package is marked as ignoring battery optimizations, turning Always On on starts no
    // settings activity, so "activities" prints only ok.
    shadowOf(app.getSystemService(PowerManager::class.java)!!).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf("result true", "ok"), run("MausBotBackground.setAlwaysOn true", "activities"))
  }
}
