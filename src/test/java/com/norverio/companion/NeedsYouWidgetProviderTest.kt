/*
 * Sends a system widget update for NeedsYouWidgetProvider with ids 7 and 9 through the JavaScript
 * harness. It checks that the provider logs the update under its label and that JavaScript then
 * receives ExpoWidgets.onUpdate with the NeedsYouWidget name and the same ids.
 */
package com.norverio.companion

import com.norverio.javascript.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NeedsYouWidgetProviderTest {
  @Test
  fun theSystemsUpdateReachesJavaScriptUnderTheWidgetsNameWithItsIds() {
    val out = ArrayList<String>()
    val js = JavaScript.boot(RuntimeEnvironment.getApplication()) { out.add(it) }
    js.run("widget .NeedsYouWidgetProvider [7,9]")
    assertEquals(
      listOf("widgets Needs you [7,9]", """event ExpoWidgets.onUpdate {"name":"NeedsYouWidget","widgetIds":[7,9]}"""),
      out,
    )
  }
}
