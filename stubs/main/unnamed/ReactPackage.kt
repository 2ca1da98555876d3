// Stand-in for React Native's ReactPackage and the autolinked library packages MainApplication lists under placeholder names.
package unnamed

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** A library's contribution to the React instance: its native modules. */
interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
}

/** React Native's own core package; its modules serve JavaScript's runtime, none of the app's calls. */
class CorePackage : ReactPackage

/** An autolinked library package; [tag] tells the merged classes apart. */
class TaggedPackage(val tag: Int) : ReactPackage

/** An autolinked library package; [number] tells the merged classes apart. */
class NumberedPackage(val number: Int) : ReactPackage

/** An autolinked library package. */
class BasePackage : ReactPackage
