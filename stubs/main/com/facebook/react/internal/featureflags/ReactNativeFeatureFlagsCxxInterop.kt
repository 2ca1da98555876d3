// Stand-in for React Native's ReactNativeFeatureFlagsCxxInterop: holds the feature flag provider the app overrides with.
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  /** The provider given to [override], or null while the defaults apply. */
  @Volatile
  var provider: Any? = null
    private set

  @JvmStatic
  fun override(provider: Any) {
    this.provider = provider
  }

  @JvmStatic
  fun dangerouslyReset() {
    provider = null
  }
}
