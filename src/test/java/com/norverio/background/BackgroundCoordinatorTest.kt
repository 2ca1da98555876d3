package com.norverio.background

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** How a grace session ends other than by its deadline. */
@RunWith(RobolectricTestRunner::class)
class BackgroundCoordinatorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val owner = ProcessLifecycleOwner.get()
  private val events = mutableListOf<String>()

  /** The events so far as `type` or `type/kind`, after [millis] pass. */
  private fun heard(millis: Long = 0): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    return events.toList().also { events.clear() }
  }

  /** How many stops of the linger service the app asked for since the last look. */
  private fun lingerStops(): Int = generateSequence { shadowOf(app).nextStoppedService }
    .count { it.component!!.className == LingerService::class.java.name }

  private fun linger(intent: Intent) = Robolectric.buildService(LingerService::class.java, intent).create().startCommand(0, 1)

  @Test
  fun graceEndsWhenItsAnchorIsRefusedOrLostOrAlwaysOnOrTheAppTakesOver() {
    BackgroundCoordinator.listener = { event ->
      events += listOfNotNull(event["type"], (event["mode"] as? Map<*, *>)?.get("kind")).joinToString("/")
    }
    val refusing =
      object : ContextWrapper(app) {
        override fun getApplicationContext() = this

        override fun startService(service: Intent): ComponentName = throw IllegalStateException("background")
      }
    BackgroundCoordinator.install(refusing)
    BackgroundCoordinator.onStop(owner)
    assertEquals(listOf("entered/grace", "expiring"), heard())

    // The system ends the linger service: the grace expires at once; the old token is then ignored.
    BackgroundCoordinator.install(app)
    BackgroundCoordinator.onStart(owner)
    BackgroundCoordinator.onStop(owner)
    val first = shadowOf(app).nextStartedService
    linger(first).destroy()
    assertEquals(listOf("foreground", "entered/grace", "expiring"), heard(30_000))
    assertEquals(1, lingerStops())
    BackgroundCoordinator.onStart(owner)
    BackgroundCoordinator.onStop(owner)
    linger(first).destroy()
    assertEquals(listOf("foreground", "entered/grace"), heard())

    // Always On starting during the grace closes it and stops the linger service.
    BackgroundCoordinator.onAlwaysOnStarted()
    assertEquals(listOf("entered/alwaysOn"), heard(30_000))
    assertEquals(1, lingerStops())

    // Coming back during a grace stops the linger service, and no expiring follows.
    BackgroundCoordinator.onStart(owner)
    BackgroundCoordinator.onStop(owner)
    BackgroundCoordinator.onStart(owner)
    assertEquals(listOf("foreground", "entered/grace", "foreground"), heard(30_000))
    assertEquals(1, lingerStops())
  }
}
