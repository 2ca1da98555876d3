// Stand-in for React Native's HermesInstance (with its JNI initHybrid): the JavaScript engine's handle; no engine runs here.
package com.facebook.react.runtime.hermes

import com.facebook.jni.HybridData

class HermesInstance(val hybridData: HybridData) {
  companion object {
    @JvmStatic
    fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}
