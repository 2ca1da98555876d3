/*
 * Checks that a stored Always On flag starts AlwaysOnService sticky when the modules boot and on
 * BOOT_COMPLETED. Nothing starts when the flag is off, or when the service already runs. Each test
 * ends the service afterwards.
 */
package com.norverio.background

import com.norverio.javascript.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A stored Always On comes back when the modules are created and after a reboot. */
@RunWith(RobolectricTestRunner::class)
class AlwaysOnRestartTest {
  private val app = RuntimeEnvironment.getApplication()
  private val out = mutableListOf<String>()

  private fun JavaScript.lines(vararg lines: String): List<String> {
    out.clear()
    lines.forEach { run(it) }
    // Notification lines are dropped, so only command results and service starts are compared.
    return out.filter { !it.startsWith("notification") }
  }

  @Test
  fun moduleCreationStartsAStoredAlwaysOnUnlessItRuns() {
    AlwaysOnPreferences(app).setEnabled(true)
    val js = JavaScript.boot(app) { out += it }
    assertEquals(listOf("service AlwaysOnService started sticky"), js.lines("services"))
    // A new React instance while the service runs starts nothing.
    assertEquals(listOf("ok"), JavaScript.boot(app) { out += it }.lines("services"))
    js.lines("end AlwaysOnService")
  }

  @Test
  fun bootStartsAlwaysOnOnlyWhenStored() {
    val js = JavaScript.boot(app) { out += it }
    val boot = "broadcast android.intent.action.BOOT_COMPLETED"
    // With no stored flag, the boot broadcast and the service listing each just answer ok.
    assertEquals(listOf("ok", "ok"), js.lines(boot, "services"))
    AlwaysOnPreferences(app).setEnabled(true)
    assertEquals(listOf("ok", "service AlwaysOnService started sticky"), js.lines(boot, "services"))
    js.lines("end AlwaysOnService")
  }
}
