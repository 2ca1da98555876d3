// Stand-in for React Native's ReactHostImpl (with its lifecycle events and instance listeners as fields): the React host; no JavaScript engine.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.fabric.ComponentFactory
import java.util.concurrent.CopyOnWriteArrayList
import unnamed.HostEventSource
import unnamed.ReactHost
import unnamed.ReactHostDelegate

/**
 * [start] creates the React context and the delegate's packages' native modules (Expo's among them),
 * then tells the [reactInstanceEventListeners]. Host lifecycle events go out through [lifecycleEvents].
 */
class ReactHostImpl(
  private val context: Context,
  val delegate: ReactHostDelegate,
  val componentFactory: ComponentFactory,
) : ReactHost {
  /** Host lifecycle events: start, resume, pause, destroy. */
  val lifecycleEvents = HostEventSource()

  /** Listeners told when the React instance's context is ready. */
  val reactInstanceEventListeners: MutableList<ReactInstanceEventListener> = CopyOnWriteArrayList()

  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  override fun start() {
    val created = synchronized(this) {
      if (currentReactContext != null) return
      val reactContext = ReactApplicationContext(context)
      reactContext.initializeWithInstance(delegate.reactPackages.flatMap { it.createNativeModules(reactContext) })
      currentReactContext = reactContext
      reactContext
    }
    lifecycleEvents.emit("start")
    reactInstanceEventListeners.forEach { it.onReactContextInitialized(created) }
  }

  override fun onHostResume(activity: Activity?) {
    currentReactContext?.onHostResume(activity)
    lifecycleEvents.emit("resume")
  }

  override fun onHostPause(activity: Activity?) {
    currentReactContext?.onHostPause()
    lifecycleEvents.emit("pause")
  }

  override fun onHostDestroy(activity: Activity?) {
    currentReactContext?.onHostDestroy()
    lifecycleEvents.emit("destroy")
  }

  /** Tears the React instance down: every native module is invalidated. A later [start] makes a new one. */
  fun destroy(reason: String, ex: Exception?) {
    val old = synchronized(this) { currentReactContext.also { currentReactContext = null } } ?: return
    old.destroyInstance()
    lifecycleEvents.emit("destroy")
  }
}
