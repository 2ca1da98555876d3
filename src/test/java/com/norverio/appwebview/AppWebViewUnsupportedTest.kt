package com.norverio.appwebview

import com.norverio.appwebview.core.AppWebHost
import com.norverio.javascript.JavaScript
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An engine without the message listener and profiles (its features are read once per process, so this is a class of its own). */
@RunWith(RobolectricTestRunner::class)
class AppWebViewUnsupportedTest {
  @Test
  fun anUnsupportedEngineFailsTheView() {
    val out = ArrayList<String>()
    val js = JavaScript.boot(RuntimeEnvironment.getApplication()) { out += it }
    listOf("web-engine WEB_MESSAGE_LISTENER", """view AppWebView {"page":"${AppWebHost.URL}"}""", "web-load #1").forEach(js::run)
    assertEquals(listOf("ok", """event #1.onFail {"reason":"unsupported"}""", "view #1", "error ERR_PAGE View #1 shows no web page"), out)
  }
}
