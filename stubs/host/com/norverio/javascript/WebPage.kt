// Stand-in for the page inside an AppWebView and its WebView engine's part: the start's web-* commands.
package com.norverio.javascript

import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import expo.modules.kotlin.exception.CodedException
import org.chromium.support_lib_glue.WebViewEngine

/**
 * `web-engine none|FEATURE...` sets what the device's WebView engine supports (read once, at the first
 * web view); `web-load #tag` loads what the view's frame asked for; `web-request #tag url [main]
 * [headers]` and `web-navigate #tag url` are the page's requests; `web-post #tag data [origin] [sub]`
 * is the page calling `appHost.postMessage(data)`; `web-touch #tag` and `web-renderer #tag crash|kill`
 * are the user's and the engine's part. What the app posts into a page prints as `web #tag received`.
 */
object WebPage {
  /** Installs the engine for [js]'s process; run before the first web view. */
  fun install(js: JavaScript) {
    WebViewEngine.install()
    WebViewEngine.onPageReceived = { view, text -> js.print("web #${(view.parent as? View)?.id} received ${Json.write(text)}") }
  }

  fun engine(js: JavaScript, rest: String) {
    if (WebViewEngine.featuresRead) throw CodedException("ERR_ENGINE", "The engine's features were read at the first web view", null)
    WebViewEngine.features = rest.split(' ').filter { it.isNotEmpty() && it != "none" }.toTypedArray()
    js.print("ok")
  }

  fun load(js: JavaScript, rest: String) = js.print(answer(rest, WebViewEngine.load(webView(js, rest))))

  fun request(js: JavaScript, rest: String) {
    val parts = rest.trim().split(Regex("\\s+"), limit = 4)
    @Suppress("UNCHECKED_CAST")
    val headers = parts.getOrNull(3)?.let { Json.parse(it) as Map<String, String> } ?: emptyMap()
    js.print(answer(parts[0], WebViewEngine.request(webView(js, parts[0]), parts[1], parts.getOrNull(2) == "main", headers)))
  }

  fun navigate(js: JavaScript, rest: String) {
    val parts = rest.trim().split(Regex("\\s+"))
    val view = webView(js, parts[0])
    js.print(
      if (WebViewEngine.overrides(view, parts[1])) "web ${parts[0]} cancelled"
      else answer(parts[0], WebViewEngine.request(view, parts[1], true, mapOf("Accept" to "text/html"))),
    )
  }

  fun post(js: JavaScript, rest: String) {
    val tag = rest.trim().substringBefore(' ')
    val after = rest.trim().substringAfter(' ')
    // The data is one JSON string; an origin and `sub` may follow it.
    val end = after.lastIndexOf('"') + 1
    val data = Json.parse(after.substring(0, end)) as String
    val extra = after.substring(end).trim().split(' ').filter { it.isNotEmpty() }
    val origin = extra.firstOrNull { it != "sub" } ?: "https://appassets.androidplatform.net"
    if (!WebViewEngine.post(webView(js, tag), "appHost", data, origin, "sub" !in extra)) {
      throw CodedException("ERR_PAGE", "appHost is not defined in a frame at $origin", null)
    }
    js.print("ok")
  }

  fun touch(js: JavaScript, rest: String) = WebViewEngine.touch(webView(js, rest)).also { js.print("ok") }

  fun renderer(js: JavaScript, rest: String) {
    val parts = rest.trim().split(Regex("\\s+"))
    val handled = WebViewEngine.renderGone(webView(js, parts[0]), parts.getOrNull(1) != "kill")
    js.print(if (handled) "ok" else "error ERR_RENDERER the app did not handle its renderer's death")
  }

  private fun answer(tag: String, response: WebResourceResponse?): String =
    "web ${tag.trim()} " +
      when {
        response == null -> "pass"
        response.statusCode == 0 || response.statusCode == 200 ->
          "served ${response.mimeType} ${response.data?.use { it.readBytes().size } ?: 0} bytes"
        else -> "refused ${response.statusCode}"
      }

  private fun webView(js: JavaScript, tag: String): WebView {
    val view = js.view(tag.trim().removePrefix("#").toInt())
    return (view as? ViewGroup)?.let(WebViewEngine::webViewIn)
      ?: throw CodedException("ERR_PAGE", "View $tag shows no web page", null)
  }
}
