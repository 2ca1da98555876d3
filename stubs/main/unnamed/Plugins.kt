// Stand-in for Expo's plugin hooks (ExpoModulesPackage.packageList, ReactNativeHostHandler, ApplicationLifecycleListener and their dispatchers).
package unnamed

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import expo.modules.ExpoModulesPackageList
import expo.modules.core.interfaces.Package
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** The Expo libraries' packages, as autolinking lists them. */
object PluginLoader {
  @JvmStatic
  fun loadPlugins(): List<Package> = ExpoModulesPackageList.getPackageList()
}

/** A library's hook into the React host; [target] is what it registers with [ModuleBridge]. */
interface PluginHandler {
  val target: Any

  fun onDidCreateReactInstance(context: ReactContext) {}
}

/** Tells every handler when the React instance's context is ready. */
class PluginHostListener(private val handlers: List<PluginHandler>) : ReactInstanceEventListener {
  override fun onReactContextInitialized(context: ReactContext) {
    handlers.forEach { it.onDidCreateReactInstance(context) }
  }
}

/** A library's hook into the Application's lifecycle. */
interface LifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

/** The lifecycle listeners, built once per process. */
object ListenerCache {
  @Volatile
  @JvmStatic
  var listeners: List<LifecycleListener>? = null
}

/** Host lifecycle events ("start", "resume", "pause", "destroy") for whoever listens. */
class HostEventSource {
  private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

  fun addListener(listener: (String) -> Unit) {
    listeners.add(listener)
  }

  fun emit(event: String) {
    listeners.forEach { it(event) }
  }
}

/** Where the handlers' targets are registered and which hosts and host events they follow. */
class ModuleBridge private constructor() {
  /** The registered targets, each with whether developer support is on. */
  val targets = LinkedHashMap<Any, Boolean>()
  val hosts = CopyOnWriteArrayList<WeakReference<ReactHostImpl>>()

  /** The last host event seen, or null before any. */
  @Volatile
  var lastHostEvent: String? = null
    private set

  fun observe(host: WeakReference<ReactHostImpl>) {
    hosts.add(host)
  }

  fun attach(source: HostEventSource) {
    source.addListener { lastHostEvent = it }
  }

  companion object {
    private val bridge = ModuleBridge()

    @JvmStatic
    fun instance(): ModuleBridge = bridge

    @JvmStatic
    fun register(target: Any, useDeveloperSupport: Boolean) {
      synchronized(bridge) { bridge.targets[target] = useDeveloperSupport }
    }
  }
}
