// Stand-in for expo-modules-core's NativeModulesProxy: the React Native module through which JavaScript reaches Expo modules.
package expo.modules.adapters.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

class NativeModulesProxy(reactContext: ReactApplicationContext, modulesProvider: ModulesProvider) : NativeModule {
  val appContext = AppContext(modulesProvider, reactContext)

  override fun getName(): String = "NativeUnimoduleProxy"

  override fun invalidate() {
    appContext.onDestroy()
  }
}
