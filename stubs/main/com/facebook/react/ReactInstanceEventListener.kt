// Stand-in for React Native's ReactInstanceEventListener: told when the React instance's context is ready.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

fun interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}
