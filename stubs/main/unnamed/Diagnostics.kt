// Stand-in for React Native's soft-exception reporting under the placeholder name Diagnostics.
package unnamed

import android.util.Log

object Diagnostics {
  const val TAG = "ReactNative"

  /** Reports [e] without crashing the app. */
  @JvmStatic
  fun safeAssertException(e: Throwable) {
    Log.e(TAG, "Soft exception: " + e.message, e)
  }
}
