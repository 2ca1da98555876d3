// Stand-in for the WebView engine: Chromium's support-library glue (profiles, web message listeners, reply proxies) and the renderer's part in loads, requests, page messages and renderer death.
package org.chromium.support_lib_glue

import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** androidx.webkit finds the engine's provider factory here, through the WebView class loader. */
object SupportLibReflectionUtil {
  @JvmStatic
  fun createWebViewProviderFactory(): InvocationHandler = WebViewEngine.factory
}

/**
 * The engine behind every WebView of the process. [install] makes the WebView class loader find this
 * glue; the other members play what the renderer and the page would do, through each WebView's own
 * client and the listeners the app added.
 */
object WebViewEngine {
  /** Features the engine reports; androidx.webkit reads them once per process. */
  var features = arrayOf("WEB_MESSAGE_LISTENER", "MULTI_PROCESS_QUERY", "MULTI_PROFILE")

  /** Whether androidx.webkit has read [features] yet. */
  var featuresRead = false
    private set

  /** Messages the app posts into a page through a reply proxy. */
  var onPageReceived: (WebView, String) -> Unit = { _, _ -> }

  private class Page {
    var profile = "Default"
    val listeners = LinkedHashMap<String, Pair<List<String>, InvocationHandler>>()
  }

  private val pages = HashMap<WebView, Page>()
  private val profiles = LinkedHashSet(listOf("Default"))
  private val network = Executors.newSingleThreadExecutor { Thread(it, "engine-network").apply { isDaemon = true } }

  private fun handler(answer: (String, Array<Any?>) -> Any?) =
    InvocationHandler { self, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args!![0]
        "toString" -> "engine " + method.declaringClass.simpleName
        else -> answer(method.name, args ?: emptyArray())
      }
    }

  private fun profile(name: String) = handler { m, _ -> if (m == "getName") name else throw UnsupportedOperationException(m) }

  val factory: InvocationHandler =
    handler { m, a ->
      when (m) {
        "getSupportedFeatures" -> features.also { featuresRead = true }
        "createWebView" -> provider(a[0] as WebView)
        "getStatics" -> handler { s, _ -> if (s == "isMultiProcessEnabled") true else throw UnsupportedOperationException(s) }
        "getProfileStore" -> handler { s, b ->
          when (s) {
            "getOrCreateProfile" -> profile((b[0] as String).also { profiles.add(it) })
            "getProfile" -> (b[0] as String).takeIf { it in profiles }?.let(::profile)
            "getAllProfileNames" -> profiles.toList()
            "deleteProfile" -> profiles.remove(b[0] as String)
            else -> throw UnsupportedOperationException(s)
          }
        }
        else -> throw UnsupportedOperationException(m)
      }
    }

  private fun provider(view: WebView): InvocationHandler {
    val page = pages.getOrPut(view) { Page() }
    return handler { m, a ->
      when (m) {
        "setProfile" -> page.profile = a[0] as String
        "getProfile" -> profile(page.profile)
        "addWebMessageListener" -> page.listeners[a[0] as String] = (a[1] as Array<*>).map { it as String } to a[2] as InvocationHandler
        "removeWebMessageListener" -> page.listeners.remove(a[0] as String)
        else -> throw UnsupportedOperationException(m)
      }
    }
  }

  /** Lets androidx.webkit's WebView class loader lookup reach this glue. */
  fun install() {
    val original = ReflectionHelpers.callStaticMethod<Any>(ShadowWebView::class.java, "getFactory")
    val type = Class.forName("android.webkit.WebViewFactoryProvider")
    val loader = WebViewEngine::class.java.classLoader
    val wrapped = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "getWebViewClassLoader") loader else method.invoke(original, *(args ?: emptyArray()))
    }
    ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", wrapped)
  }

  /** The profile the app put [view] in. */
  fun profileOf(view: WebView): String? = pages[view]?.profile

  /** A request as the renderer makes it: through the view's client on the engine's network thread. */
  fun request(view: WebView, url: String, mainFrame: Boolean, headers: Map<String, String>): WebResourceResponse? {
    val client = shadowOf(view).webViewClient ?: return null
    val request = webRequest(url, mainFrame, headers)
    return network.submit(Callable { client.shouldInterceptRequest(view, request) }).get()
  }

  private fun webRequest(url: String, mainFrame: Boolean, headers: Map<String, String>) =
    object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = mainFrame
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = headers
    }

  /** The load the app asked for last: its main-frame document request, then the finished page. */
  fun load(view: WebView): WebResourceResponse? {
    val url = shadowOf(view).lastLoadedUrl ?: return null
    val response = request(view, url, true, mapOf("Accept" to "text/html", "Upgrade-Insecure-Requests" to "1"))
    shadowOf(view).webViewClient?.onPageFinished(view, url)
    return response
  }

  /** The page navigating itself to [url]: true when the view's client cancels it. */
  fun overrides(view: WebView, url: String): Boolean =
    shadowOf(view).webViewClient?.shouldOverrideUrlLoading(view, webRequest(url, true, mapOf("Accept" to "text/html"))) == true

  /**
   * The page calling `postMessage(data)` on the bridge object [name] from a frame at [origin]; false
   * when that frame has no such object (no listener, or its origin rules leave the frame out).
   */
  fun post(view: WebView, name: String, data: String, origin: String, mainFrame: Boolean): Boolean {
    val (rules, listener) = pages[view]?.listeners?.get(name) ?: return false
    val source = Uri.parse(origin)
    val at = source.scheme + "://" + source.host + (if (source.port == -1) "" else ":" + source.port)
    if ("*" !in rules && at !in rules) return false
    val message = handler { m, _ ->
      when (m) {
        "getData" -> data
        "getPorts" -> arrayOfNulls<InvocationHandler>(0)
        "getSupportedFeatures" -> arrayOf<String>()
        else -> throw UnsupportedOperationException(m)
      }
    }
    var peer: Any? = null
    val reply = handler { m, a ->
      when (m) {
        "getOrCreatePeer" -> peer ?: (a[0] as Callable<*>).call().also { peer = it }
        "postMessage" -> onPageReceived(view, a[0] as String)
        else -> throw UnsupportedOperationException(m)
      }
    }
    BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener)!!
      .onPostMessage(view, message, source, mainFrame, reply)
    return true
  }

  /** The renderer dying; true when the app's client handled it. */
  fun renderGone(view: WebView, crashed: Boolean): Boolean {
    val detail = object : RenderProcessGoneDetail() {
      override fun didCrash() = crashed
      override fun rendererPriorityAtExit() = 0
    }
    return shadowOf(view).webViewClient?.onRenderProcessGone(view, detail) ?: false
  }

  /** A finger going down on [view]. */
  fun touch(view: WebView) {
    val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
    view.dispatchTouchEvent(down)
    down.recycle()
  }

  /** The WebView a view shows, if it holds one. */
  fun webViewIn(view: ViewGroup): WebView? = (0 until view.childCount).map(view::getChildAt).filterIsInstance<WebView>().firstOrNull()
}
