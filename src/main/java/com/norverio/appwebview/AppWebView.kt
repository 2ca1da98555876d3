/*
 * Hosts one AppWebFrame inside an Expo view and relays its callbacks to JavaScript as events.
 * Props are set first, then startIfReady builds the frame once, attaches its web view to fill this
 * view, and starts it. deliver forwards messages into the page, and destroy drops the frame.
 */
package com.norverio.appwebview

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.norverio.appwebview.core.AppWebHost
import java.util.Objects
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import expo.modules.kotlin.viewevent.EventDispatcher

class AppWebView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), AppWebFrame.Events {

  private val onPageMessage by EventDispatcher()
  private val onPageLoad by EventDispatcher()
  private val onRefused by EventDispatcher()
  private val onFail by EventDispatcher()
  private val onTouchDown by EventDispatcher()

  override val shouldUseAndroidLayout: Boolean = true

  var page: String? = null
  var resources: List<String> = listOf()
  var connect: List<String> = listOf()
  var inspectable: Boolean = false

  private var frame: AppWebFrame? = null
  private var started = false

  /** Start the frame once the page url is set, but only once. */
  fun startIfReady() {
    // With no page url nothing is built and started stays false, so a later call can still start.
    val url = page ?: return
    if (started) return
    // Set before the support check, so an unsupported result reports onFail only once.
    started = true

    if (!AppWebFrame.supported()) {
      onFail(mapOf("reason" to "unsupported"))
      return
    }
    // connect, resources and inspectable are read only here, so changing them later does not
    // affect the running frame.
    val newFrame = AppWebFrame(Objects.requireNonNull(context), url, connect, resources, this, inspectable)
    frame = newFrame
    addView(
      newFrame.webView,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
    )
    newFrame.start()
  }

  /** Deliver a message into the page. */
  fun deliver(message: String) {
    frame?.deliver(message)
  }

  /** Tear the frame down. Safe to call twice. */
  fun destroy() {
    frame?.destroy()
    // Clearing frame makes later deliver and destroy calls do nothing, and started stays true, so
    // startIfReady never rebuilds.
    frame = null
  }

  // ------------------------------------------------------------------
  // AppWebFrame.Events
  // ------------------------------------------------------------------

  override fun pageMessage(text: String) {
    onPageMessage(mapOf("data" to text, "origin" to AppWebHost.ORIGIN))
  }

  override fun pageLoaded() {
    onPageLoad(emptyMap<String, Any>())
  }

  override fun failed(reason: String) {
    // Tear the frame down before reporting the failure.
    destroy()
    onFail(mapOf("reason" to reason))
  }

  override fun refused(kind: String, url: String) {
    onRefused(mapOf("kind" to kind, "url" to url))
  }

  override fun touchedDown(atMillis: Long) {
    // Sent as a Double, so 1500L becomes 1500.0.
    onTouchDown(mapOf("at" to atMillis.toDouble()))
  }
}
