// Stand-in for expo-modules-core's AppContext: the app's Expo modules, their React context, queues and JavaScript side.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.events.EventEmitter
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

/**
 * Created once per React instance with the app's module list. Every module in the list is created,
 * attached here and defined; then each module's OnCreate runs.
 */
class AppContext(modulesProvider: ModulesProvider, reactContext: ReactApplicationContext) {
  private val context = reactContext

  /** The React application context (a wrapper of the Application), while the React instance lives. */
  val reactContext: Context?
    get() = context

  /** The activity React Native shows, if one is resumed. */
  val currentActivity: Activity?
    get() = context.currentActivity

  /** Where async functions without a queue and `Coroutine` bodies run: one background thread. */
  val modulesQueue: CoroutineScope =
    CoroutineScope(
      SupervisorJob() +
        Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
          .asCoroutineDispatcher(),
    )

  /** JavaScript's side: module and view events go here. */
  @Volatile
  var eventEmitter: EventEmitter? = null

  val registry = ModuleRegistry(this)

  init {
    modulesProvider.getModulesList().forEach { registry.register(it.getDeclaredConstructor().newInstance()) }
    registry.forEach { holder -> holder.definition.onCreate.forEach { it() } }
  }

  /** Runs every module's OnDestroy and stops the modules' queue. */
  fun onDestroy() {
    registry.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
    modulesQueue.cancel()
  }
}
