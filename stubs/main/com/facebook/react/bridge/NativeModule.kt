// Stand-in for React Native's NativeModule: a native module of the React instance, found by name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** The React instance is going away. */
  fun invalidate() {}
}
