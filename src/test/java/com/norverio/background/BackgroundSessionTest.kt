/*
 * Drives the app in and out of the background through the JavaScript harness and checks the
 * onBackground events JavaScript receives. With Always On off, leaving the app opens a 25-second
 * grace window backed by a non-sticky LingerService. With it on, leaving opens an alwaysOn window.
 * Time advances only through tick commands, so each event lands at an exact millisecond.
 */
package com.norverio.background

import com.norverio.javascript.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Leaving the app as JavaScript hears it through MausBotBackground's onBackground. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSessionTest {
  private val out = mutableListOf<String>()
  private val js = JavaScript.boot(RuntimeEnvironment.getApplication()) { out += it }

  /**
   * run drops notification and activity lines and strips the event prefix, so the assertions
   * compare only event payloads, command results and service lines.
   */
  private fun run(vararg lines: String): List<String> {
    out.clear()
    lines.forEach(js::run)
    return out.filter { !it.startsWith("notification") && !it.startsWith("activity") }
      .map { it.removePrefix("event MausBotBackground.onBackground ") }
  }

  @Test
  fun leavingOpensAGraceOrAnAlwaysOnWindow() {
    val foreground = "{\"type\":\"foreground\"}"
    val expiring = "{\"type\":\"expiring\"}"
    assertEquals(listOf(foreground), run("foreground"))
    // ProcessLifecycleOwner calls the app stopped 700 ms after its last activity stops.
    assertEquals(
      listOf("ok", "{\"type\":\"entered\",\"mode\":{\"kind\":\"grace\",\"seconds\":25}}", "ok", "service LingerService started not-sticky"),
      run("background", "tick 699", "tick 1", "services"),
    )
    // The grace window is 25 000 ms from entry: after 24 999 more ms nothing has happened, and the
    // final 1 ms delivers expiring.
    assertEquals(listOf("ok", expiring, "ok"), run("tick 24999", "tick 1"))
    // done resolves null and stops the LingerService. Coming back to the foreground then reports
    // foreground again.
    assertEquals(listOf("result null", "service LingerService destroyed", foreground), run("MausBotBackground.done", "services", "foreground"))

    assertEquals(listOf("result true", "service AlwaysOnService started sticky"), run("MausBotBackground.setAlwaysOn true", "services"))
    // With Always On stored, leaving the app reports the alwaysOn mode at the 700 ms mark instead
    // of a grace window.
    assertEquals(listOf("{\"type\":\"entered\",\"mode\":{\"kind\":\"alwaysOn\"}}", "ok"), run("background", "tick 700"))
    // Turning Always On off while the app is in the background ends the window at once: expiring
    // is emitted and the sticky service is destroyed.
    assertEquals(listOf("result false", expiring, "service AlwaysOnService destroyed"), run("MausBotBackground.setAlwaysOn false", "services"))
  }
}
