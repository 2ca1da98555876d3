// Stand-in for React Native's ReactHostImpl (with its obfuscated fields f and r): the React host; no JavaScript engine.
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
 * then tells the instance listeners [r]. Host lifecycle events go out through [f].
 */
class ReactHostImpl(
  private val context: Context,
  val delegate: ReactHostDelegate,
  val componentFactory: ComponentFactory,
) : ReactHost {
  /** Host lifecycle events: start, resume, pause, destroy. */
  val f = HostEventSource()

  /** Listeners told when the React instance's context is ready. */
  val r: MutableList<ReactInstanceEventListener> = CopyOnWriteArrayList()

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
    f.emit("start")
    r.forEach { it.onReactContextInitialized(created) }
  }

  override fun onHostResume(activity: Activity?) {
    currentReactContext?.onHostResume(activity)
    f.emit("resume")
  }

  override fun onHostPause(activity: Activity?) {
    currentReactContext?.onHostPause()
    f.emit("pause")
  }

  override fun onHostDestroy(activity: Activity?) {
    currentReactContext?.onHostDestroy()
    f.emit("destroy")
  }

  /** Tears the React instance down: every native module is invalidated. A later [start] makes a new one. */
  fun destroy(reason: String, ex: Exception?) {
    val old = synchronized(this) { currentReactContext.also { currentReactContext = null } } ?: return
    old.destroyInstance()
    f.emit("destroy")
  }
}
