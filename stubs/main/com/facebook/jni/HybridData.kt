// Stand-in for fbjni's HybridData: the handle of a native (C++) peer object.
package com.facebook.jni

class HybridData {
  @Volatile
  var isValid: Boolean = true
    private set

  fun resetNative() {
    isValid = false
  }
}
