// Stand-in for Expo's ExpoModulesPackage (autolinked React package) under MainApplication's placeholder name ExtraPackage.
package unnamed

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.ExpoModulesPackageList
import expo.modules.adapters.react.NativeModulesProxy

/** Hands the app's Expo modules (the autolinked module list) to the React instance. */
class ExtraPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NativeModulesProxy(reactContext, ExpoModulesPackageList()))
}
