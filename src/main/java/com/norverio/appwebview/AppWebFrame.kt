package com.norverio.appwebview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.norverio.appwebview.core.AppWebHost
import com.norverio.appwebview.core.AppWebRequestPolicy
import java.io.ByteArrayInputStream

/**
 * One generated-app runtime: a WebView in the [AppWebHost.PROFILE] profile that loads the host page
 * from the app's assets, decides every request with an [AppWebRequestPolicy] and talks to the page
 * only through the [AppWebHost.BRIDGE] object.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
class AppWebFrame(
  context: Context,
  private val url: String,
  connect: List<String>,
  resources: List<String>,
  private val events: Events,
  inspectable: Boolean,
) {
  /** What the frame reports to its owner, always on the main thread. */
  interface Events {
    fun pageMessage(text: String)
    fun pageLoaded()
    fun failed(reason: String)
    fun refused(kind: String, url: String)
    fun touchedDown(atMillis: Long)
  }

  val webView = WebView(context)

  private val policy = AppWebRequestPolicy(connect, resources)
  private val assets =
    WebViewAssetLoader.Builder()
      .setDomain(AppWebHost.DOMAIN)
      .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(context))
      .build()
  private val main = Handler(Looper.getMainLooper())

  /** The page's side of the bridge, known once the page has sent an accepted message. */
  private var page: JavaScriptReplyProxy? = null
  private var loaded = false
  private var destroyed = false

  init {
    ProfileStore.getInstance().getOrCreateProfile(AppWebHost.PROFILE)
    WebViewCompat.setProfile(webView, AppWebHost.PROFILE)
    if (inspectable) WebView.setWebContentsDebuggingEnabled(true)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = Client()
    val origins = setOf(AppWebHost.ORIGIN)
    WebViewCompat.addWebMessageListener(webView, AppWebHost.BRIDGE, origins) { _, message, origin, isMain, reply ->
      if (destroyed || !AppWebHost.accepts(isMain, origin.scheme, origin.host, origin.port)) return@addWebMessageListener
      val text = AppWebHost.messageText(message.data) ?: return@addWebMessageListener
      page = reply
      events.pageMessage(text)
    }
    webView.setOnTouchListener { _, event ->
      if (event.actionMasked == MotionEvent.ACTION_DOWN && !destroyed) {
        val now = System.currentTimeMillis()
        events.touchedDown(now)
        deliver(AppWebHost.engagedMessage(now))
      }
      false
    }
  }

  /** Loads the page url; the policy serves it only if it is the host page. */
  fun start() {
    if (!destroyed) webView.loadUrl(url)
  }

  /** Posts [message] to the page's bridge object; dropped until the page has spoken. */
  fun deliver(message: String) {
    if (!destroyed) page?.postMessage(message)
  }

  /** Detaches and destroys the WebView. Safe to call twice. */
  fun destroy() {
    if (destroyed) return
    destroyed = true
    page = null
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
  }

  private inner class Client : WebViewClient() {
    /** Runs on the engine's network thread: each request gets the policy's decision. */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      val target = request.url.toString()
      return when (policy.decide(target, request.isForMainFrame, request.requestHeaders)) {
        AppWebRequestPolicy.Decision.HOST_PAGE -> assets.shouldInterceptRequest(request.url)
        AppWebRequestPolicy.Decision.PASS -> null
        AppWebRequestPolicy.Decision.REFUSE -> refuse("request", target)
        AppWebRequestPolicy.Decision.ABORT_NAVIGATION -> refuse("navigation", target)
      }
    }

    /** The page never navigates itself; the one load is [start]'s. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    override fun onPageFinished(view: WebView, url: String) {
      if (destroyed || loaded || url != AppWebHost.URL) return
      loaded = true
      events.pageLoaded()
    }

    /** The renderer died: the frame is unusable, the app keeps running. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      if (!destroyed) events.failed(if (detail.didCrash()) "crashed" else "killed")
      return true
    }
  }

  /** An empty 403 for a denied request, reported on the main thread. */
  private fun refuse(kind: String, target: String): WebResourceResponse {
    main.post { if (!destroyed) events.refused(kind, target) }
    return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
  }

  companion object {
    /** Whether the installed WebView engine has the message listener and profiles this frame needs. */
    fun supported(): Boolean =
      runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
          WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
      }.getOrDefault(false)
  }
}
