// Stand-in for React Native's ReactActivity: the activity that shows React Native and reports its lifecycle to the host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import unnamed.ReactHostHolder

/** Starts the process's React host on create and tells it when this activity resumes, pauses and goes. */
open class ReactActivity : Activity() {
  /** The JavaScript component this activity shows. */
  protected open fun getMainComponentName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ReactHostHolder.instance?.start()
  }

  override fun onResume() {
    super.onResume()
    ReactHostHolder.instance?.onHostResume(this)
  }

  override fun onPause() {
    super.onPause()
    ReactHostHolder.instance?.onHostPause(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    ReactHostHolder.instance?.onHostDestroy(this)
  }
}
