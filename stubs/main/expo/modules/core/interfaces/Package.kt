// Stand-in for expo-modules-core's Package: an Expo library's hooks into the application and the React host.
package expo.modules.core.interfaces

import android.content.Context
import unnamed.LifecycleListener
import unnamed.PluginHandler

interface Package {
  fun createReactNativeHostHandlers(context: Context): List<PluginHandler> = emptyList()

  fun createApplicationLifecycleListeners(context: Context): List<LifecycleListener> = emptyList()
}
