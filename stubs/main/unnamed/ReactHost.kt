// Stand-in for React Native's ReactHost, its process-wide holder, DefaultReactHostDelegate and the legacy ReactNativeHost.
package unnamed

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.hermes.HermesInstance
import java.lang.ref.WeakReference

/** The React host: [start] brings the React instance (and with it the native modules) up once. */
interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}

/** The one React host of the process. */
object ReactHostHolder {
  @Volatile
  @JvmStatic
  var instance: ReactHost? = null
}

/** What the host is built from: the packages, the JavaScript entry and bundle, the plugin handlers, the engine. */
class ReactHostDelegate(
  val context: WeakReference<Context>,
  val reactPackages: List<ReactPackage>,
  val jsMainModulePath: String,
  val jsBundleAssetPath: String,
  val handlers: List<PluginHandler>,
  val jsRuntime: HermesInstance,
)

/** The old-architecture host, which the new architecture never builds. */
abstract class LegacyReactNativeHost
