package com.norverio.companion

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /**
   * The JavaScript component registered by the app's entry.
   */
  override fun getMainComponentName(): String = "main"
}
