// Stand-in for React Native's ReactContext: the React instance's context, its native modules and current activity.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference

open class ReactContext(base: Context) : ContextWrapper(base) {
  private var activity: WeakReference<Activity>? = null
  private var modules: List<NativeModule> = emptyList()
  private var active = false

  /** The resumed activity, or null while none is. */
  val currentActivity: Activity?
    get() = activity?.get()

  fun initializeWithInstance(nativeModules: List<NativeModule>) {
    modules = nativeModules
    active = true
  }

  fun hasActiveReactInstance(): Boolean = active

  fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
    modules.firstOrNull { moduleInterface.isInstance(it) }?.let(moduleInterface::cast)

  fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.getName() == moduleName }

  fun onHostResume(activity: Activity?) {
    this.activity = activity?.let(::WeakReference)
  }

  fun onHostPause() {}

  fun onHostDestroy() {
    activity = null
  }

  /** Invalidates every native module; the context is no longer active. */
  fun destroyInstance() {
    active = false
    activity = null
    modules.forEach { it.invalidate() }
  }
}
