/*
 * Checks the AppWebView through a scripted JavaScript harness, where each command line is run and
 * every line the harness emits is gathered in out. The first test follows one view from creation
 * through page load, messages in both directions, a touch and a renderer crash. The second test
 * sends requests and navigations through the policy built from the view's connect and resources
 * lists. It checks which of them pass, which get a 403 with an onRefused event, and which are
 * cancelled.
 */
package com.norverio.appwebview

import android.view.ViewGroup
import com.norverio.appwebview.core.AppWebHost
import com.norverio.javascript.JavaScript
import java.io.File
import org.chromium.support_lib_glue.WebViewEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The AppWebView as JavaScript creates it through the app's module list, with the engine and page played by the start's web-* commands. */
@RunWith(RobolectricTestRunner::class)
class AppWebViewTest {
  /**
   * Filled by the harness callback and cleared at the start of each run, so a run's result holds
   * only the lines of that call.
   */
  private val out = ArrayList<String>()
  private val js = JavaScript.boot(RuntimeEnvironment.getApplication()) { out += it }
  private val page = """{"page":"${AppWebHost.URL}"}"""

  private fun run(vararg lines: String): List<String> {
    out.clear()
    lines.forEach(js::run)
    return out.toList()
  }

  /**
   * The onRefused event expected right after each 403, with kind "request" or "navigation".
   */
  private fun refused(kind: String, url: String) = """event #1.onRefused {"kind":"$kind","url":"$url"}"""

  @Test
  fun theViewStartsOnceAndCarriesThePageBothWays() {
    // Without a page prop the view is still created, but loading it errors because nothing is
    // shown.
    assertEquals(listOf("view #1", "error ERR_PAGE View #1 shows no web page"), run("""view AppWebView {"inspectable":true}""", "web-load #1"))
    // Setting the same page twice still leaves exactly one child, the web view with the host
    // profile.
    run("props #1 $page", "props #1 $page")
    val view = js.view(1) as ViewGroup
    assertEquals(1, view.childCount)
    assertEquals(AppWebHost.PROFILE, WebViewEngine.profileOf(WebViewEngine.webViewIn(view)!!))
    // The served byte count must equal the size of the host page asset on disk.
    val size = File("src/main/assets/app/app-host.html").length()
    assertEquals(listOf("event #1.onPageLoad {}", "web #1 served text/html $size bytes"), run("web-load #1"))

    // Messages before the page has spoken go nowhere; a subframe's or an oversized one is dropped.
    val big = "x".repeat(AppWebHost.MAX_MESSAGE_CHARS + 1)
    // Before the page posts anything, deliver returns null; the subframe post and the post one
    // character over the limit are acknowledged with ok, yet no onPageMessage follows.
    assertEquals(listOf("result null", "ok", "ok"), run("""#1.deliver "early"""", """web-post #1 "sub" sub""", """web-post #1 "$big""""))
    // Once the page has posted, its message comes back with the host origin, and deliver now
    // reaches the page.
    assertEquals(
      listOf("""event #1.onPageMessage {"data":"ready","origin":"${AppWebHost.ORIGIN}"}""", "ok", """web #1 received "hi"""", "result null"),
      run("""web-post #1 "ready"""", """#1.deliver "hi""""),
    )
    // A frame on another origin gets no appHost at all, so its post fails inside the page.
    assertEquals(
      listOf("error ERR_PAGE appHost is not defined in a frame at https://evil.example.com"),
      run("""web-post #1 "x" https://evil.example.com"""),
    )
    val touch = run("web-touch #1")
    // The touch event carries a number; the page must then receive the engaged message built from
    // that same number, with its quotes escaped as the harness prints them.
    val at = Regex("""event #1.onTouchDown \{"at":(\d+)}""").matchEntire(touch[0])!!.groupValues[1]
    assertEquals(listOf("""web #1 received "${AppWebHost.engagedMessage(at.toLong()).replace("\"", "\\\"")}"""", "ok"), touch.drop(1))

    // After a crash the view loses its web view, and a later deliver returns null without an
    // error.
    assertEquals(listOf("event #1.onFail {\"reason\":\"crashed\"}", "ok"), run("web-renderer #1 crash"))
    assertEquals(0, view.childCount)
    assertEquals(listOf("result null", "ok"), run("""#1.deliver "late"""", "drop #1"))
  }

  @Test
  fun everyRequestOfTheFrameGoesThroughThePolicy() {
    // Two lists are given: connect names an exact origin, and resources names a wildcard over the
    // cdn subdomains.
    run("""view AppWebView {"page":"${AppWebHost.URL}","connect":["https://api.example.com"],"resources":["https://*.cdn.example.com"]}""")
    // A data: URL passes, while userinfo or a non-default port is refused. A subframe request
    // accepting text/html counts as a navigation, and a top-level navigation is cancelled.
    assertEquals(
      listOf(
        "web #1 pass", "web #1 pass", "web #1 pass",
        "web #1 refused 403", refused("request", "https://evil.example.com/a.js"),
        "web #1 refused 403", refused("request", "https://user@api.example.com/d"),
        "web #1 refused 403", refused("request", "https://api.example.com:8443/d"),
        "web #1 refused 403", refused("navigation", "https://api.example.com/f"),
        "web #1 cancelled",
      ),
      run(
        "web-request #1 https://api.example.com/d",
        "web-request #1 https://a.cdn.example.com/lib.js",
        "web-request #1 data:text/plain,x",
        "web-request #1 https://evil.example.com/a.js",
        "web-request #1 https://user@api.example.com/d",
        "web-request #1 https://api.example.com:8443/d",
        """web-request #1 https://api.example.com/f sub {"Accept":"text/html"}""",
        "web-navigate #1 https://api.example.com/",
      ),
    )
    // The host page is served once; loading it again is an aborted navigation.
    assertEquals("web #1 served", run("web-load #1")[1].substringBeforeLast(" text/html"))
    // A second load of the host page is refused as a navigation to its URL.
    assertEquals(listOf("web #1 refused 403", refused("navigation", AppWebHost.URL)), run("web-load #1"))
  }
}
