// Stand-in for the app's JavaScript: reaches the Expo modules the booted app's React host created, calls them and hears their events.
package com.norverio.javascript

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.runtime.ReactHostImpl
import com.norverio.companion.MainApplication
import com.norverio.companion.device.AudioHardware
import com.norverio.companion.relay.RelayPeer
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventEmitter
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.ReactHostHolder

/**
 * What the app's JavaScript does with its native side, driven by [run] one command line at a time
 * (see [Commands]). Every answer and every event goes to [out] as one line.
 */
class JavaScript private constructor(val app: Application, private val out: (String) -> Unit) : EventEmitter {
  val host: ReactHostImpl
  val appContext: AppContext
  private val views = LinkedHashMap<Int, View>()
  private var nextTag = 1
  private val heard = HashMap<String, Int>()
  private val screen by lazy {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    FrameLayout(activity).also { activity.setContentView(it) }
  }

  /** How long a call may stay unanswered before it fails with ERR_TIMEOUT. */
  var callTimeout: Duration = Duration.ofSeconds(60)

  init {
    // The device's Android Keystore, which Robolectric lacks: EncryptedSharedPreferences keeps its master key there.
    AndroidKeyStoreProvider.install()
    // The device's network: a relay stand-in the settings name answers under the relay names.
    RelayPeer.installFromSettings()
    // A boot is a new process: a React host left in this JVM by an earlier boot goes first.
    (ReactHostHolder.instance as? ReactHostImpl)?.destroy("new process", null)
    ReactHostHolder.instance = null
    // The process starts on its device, which installs the manifest's content providers.
    Device.of(this)
    AudioHardware.install()
    host = (app as MainApplication).reactHost as ReactHostImpl
    host.start()
    appContext = host.currentReactContext!!.getNativeModule(NativeModulesProxy::class.java)!!.appContext
    appContext.eventEmitter = this
    // The app's JavaScript listens to every module that has events.
    appContext.registry.filter { it.definition.eventNames.isNotEmpty() }.forEach { it.startObserving() }
    WebPage.install(this)
    idle()
  }

  /** Runs one command line and prints what comes back. */
  fun run(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("//")) return
    try {
      Commands.run(this, text)
    } catch (e: CodedException) {
      print("error ${e.code} ${e.message}")
    } catch (e: Exception) {
      print("error ${e.javaClass.simpleName} ${e.message}")
    }
    idle()
  }

  fun print(line: String) {
    synchronized(this) { out(line) }
  }

  fun module(name: String): ModuleHolder =
    appContext.registry.getModuleHolder(name)
      ?: throw CodedException("ERR_MODULE_NOT_FOUND", "No Expo module named '$name'", null)

  /** Calls [function] of [module] and waits for its answer; an error is thrown as the CodedException JavaScript gets. */
  fun call(module: String, function: String, args: List<Any?> = emptyList()): Any? =
    await { module(module).call(function, args, it) }

  /** Reads [name] as JavaScript reads a module property: a constant. */
  fun constant(module: String, name: String): Any? = module(module).constant(name)

  /** Creates [module]'s view with [props] (set as one batch) and answers its tag. */
  fun createView(module: String, props: Map<String, Any?>): Int {
    val manager = module(module).definition.viewManager
      ?: throw CodedException("ERR_VIEW_NOT_FOUND", "Module '$module' has no view", null)
    val tag = nextTag++
    val view = manager.createView(appContext.currentActivity ?: appContext.reactContext!!, appContext)
    view.id = tag
    views[tag] = view
    manager.setProps(view, props)
    return tag
  }

  /** A view JavaScript renders that is no module's view (a text input...); answers its tag. */
  fun addView(view: View): Int {
    val tag = nextTag++
    view.id = tag
    views[tag] = view
    return tag
  }

  fun view(tag: Int): View =
    views[tag] ?: throw CodedException("ERR_VIEW_NOT_FOUND", "No view #$tag", null)

  fun setProps(tag: Int, props: Map<String, Any?>) {
    val view = view(tag)
    appContext.registry.viewManagerFor(view.javaClass)!!.setProps(view, props)
  }

  /** Calls the view function [function] on view [tag]; the view is its first argument. */
  fun callView(tag: Int, function: String, args: List<Any?> = emptyList()): Any? {
    val view = view(tag)
    val component = appContext.registry.viewManagerFor(view.javaClass)!!.functions[function]
      ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "View #$tag has no function '$function'", null)
    return await { component.call(appContext, listOf(view) + args, it) }
  }

  /** JavaScript unmounts view [tag]. */
  fun dropView(tag: Int) {
    val view = view(tag)
    appContext.registry.viewManagerFor(view.javaClass)!!.destroyView(view)
    views.remove(tag)
  }

  /** React Native puts view [tag] on screen: into an activity's window, where the view's posted work runs. */
  fun show(tag: Int) {
    screen.addView(view(tag))
  }

  /** Runs the main thread's tasks until [eventName] comes (or came unawaited), for at most [millis] of real time. */
  fun waitFor(eventName: String, millis: Long): Boolean {
    val deadline = System.nanoTime() + millis * 1_000_000
    while (!took(eventName)) {
      if (System.nanoTime() > deadline) return false
      idle()
      Thread.sleep(2)
    }
    return true
  }

  /** Takes one unawaited [eventName], if one came. */
  private fun took(eventName: String): Boolean = synchronized(heard) {
    val count = heard[eventName] ?: return false
    if (count > 1) heard[eventName] = count - 1 else heard.remove(eventName)
    true
  }

  /** Lets [millis] of Robolectric's clock pass, running the main thread's tasks that fall due. */
  fun tick(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
  }

  /** Runs the main thread's tasks that are due now. */
  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
  }

  override fun emit(module: String, eventName: String, eventBody: Map<String, Any?>?) {
    synchronized(heard) { heard.merge(eventName, 1, Int::plus) }
    print("event $module.$eventName ${Json.write(eventBody)}")
  }

  override fun emit(viewId: Int, eventName: String, eventBody: Map<String, Any?>?) {
    synchronized(heard) { heard.merge(eventName, 1, Int::plus) }
    print("event #$viewId.$eventName ${Json.write(eventBody)}")
  }

  private fun await(start: (Promise) -> Unit): Any? {
    val answer = CompletableFuture<Any?>()
    start(
      object : Promise {
        override fun resolve(value: Any?) {
          answer.complete(value)
        }

        override fun reject(exception: CodedException) {
          answer.completeExceptionally(exception)
        }
      },
    )
    val deadline = System.nanoTime() + callTimeout.toNanos()
    while (true) {
      // Work the call posted to the main thread runs here, as the main thread is this one.
      idle()
      try {
        return answer.get(2, TimeUnit.MILLISECONDS)
      } catch (e: ExecutionException) {
        throw e.cause ?: e
      } catch (e: TimeoutException) {
        if (System.nanoTime() > deadline) {
          throw CodedException("ERR_TIMEOUT", "No answer within ${callTimeout.seconds} s", null)
        }
      }
    }
  }

  companion object {
    /** Starts the booted [app]'s React host and JavaScript on it. */
    fun boot(app: Application, out: (String) -> Unit = ::println): JavaScript = JavaScript(app, out)
  }
}
