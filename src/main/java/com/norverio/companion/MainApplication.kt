/*
 * Sets up the React Native runtime for the app process. onCreate records a release channel, loads
 * native libraries, applies feature-flag overrides for that channel, boots React and then notifies
 * plugin lifecycle listeners. The reactHost property lazily builds one ReactHostImpl from a fixed
 * package list and plugin handlers, and stores it in ReactHostHolder so later reads reuse it.
 * Lifecycle listeners are built from plugins on first need and cached in ListenerCache, which
 * onCreate and onConfigurationChanged share.
 */
package com.norverio.companion

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.worklets.WorkletsPackage
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import unnamed.BasePackage
import unnamed.CorePackage
import unnamed.Diagnostics
import unnamed.DefaultFlags
import unnamed.ExtraPackage
import unnamed.HostEventSource
import unnamed.LegacyReactNativeHost
import unnamed.LifecycleListener
import unnamed.ListenerCache
import unnamed.ModuleBridge
import unnamed.NumberedPackage
import unnamed.OverrideFlags
import unnamed.PluginHandler
import unnamed.PluginHostListener
import unnamed.PluginLoader
import unnamed.ReactBootstrap
import unnamed.ReactHost
import unnamed.ReactHostDelegate
import unnamed.ReactHostHolder
import unnamed.ReactPackage
import unnamed.ReleaseChannel
import unnamed.ReleaseChannelHolder
import unnamed.TaggedPackage

class MainApplication : Application() {

  /**
   * Any read of this property throws, so reactHost is the only way to reach a host.
   */
  val reactNativeHost: LegacyReactNativeHost
    get() = throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")

  /**
   * Built on first read. If ReactHostHolder already holds a host, the package list is still built
   * but goes unused, and the stored host is returned.
   */
  val reactHost: ReactHost by lazy {
    val context = applicationContext
    // Order is kept as listed. TaggedPackage and NumberedPackage each appear three times with
    // different arguments.
    val packages = listOf<ReactPackage>(
        CorePackage(),
        TaggedPackage(1),
        ExtraPackage(),
        TaggedPackage(0),
        BasePackage(),
        NumberedPackage(0),
        ReanimatedPackage(),
        NumberedPackage(2),
        NumberedPackage(1),
        SvgPackage(),
        TaggedPackage(2),
        WorkletsPackage()
    )
    val packageList = ArrayList(packages)
    // The host is created once and shared through the holder.
    if (ReactHostHolder.instance == null) {
      val handlers = ArrayList<PluginHandler>()
      // Each plugin may return zero or more handlers. All of them are gathered first because the
      // delegate takes the complete list.
      PluginLoader.loadPlugins().forEach { plugin ->
        handlers.addAll(plugin.createReactNativeHostHandlers(context))
      }

      val delegate = ReactHostDelegate(
          WeakReference(context),
          packageList,
          ".expo/.virtual-metro-entry",
          "index.android.bundle",
          handlers,
          HermesInstance(HermesInstance.initHybrid(false))
      )
      val componentFactory = ComponentFactory().also {
        DefaultComponentsRegistry.register(it)
      }
      // Each handler's target is registered before the host exists, so the observe and attach
      // calls below find it registered.
      handlers.forEach { h ->
        ModuleBridge.register(h.target, false)
      }
      val host = ReactHostImpl(context, delegate, componentFactory)
      // Runs once per handler, so with n handlers the same host is observed and its lifecycle
      // events are attached n times. With no handlers, neither call happens.
      handlers.forEach { h ->
        val ref = WeakReference<ReactHostImpl>(host)
        ModuleBridge.instance().observe(ref)
        val eventSource: HostEventSource = host.lifecycleEvents
        ModuleBridge.instance().attach(eventSource)
      }
      host.reactInstanceEventListeners.add(PluginHostListener(handlers))
      // Later reads of reactHost, and any other reader of the holder, get this same instance.
      ReactHostHolder.instance = host
    }
    // The branch above sets the holder whenever it was null.
    ReactHostHolder.instance!!
  }

  override fun onCreate() {
    super.onCreate()
    val channel = try {
      // "stable" uppercased gives STABLE. If valueOf throws for an unknown name, STABLE is used
      // instead.
      ReleaseChannel.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      ReleaseChannel.STABLE
    }
    ReleaseChannelHolder.channel = channel
    try {
      synchronized(SoLoader::class.java) {
        // The mapping is set before SoLoader.init so that init uses it.
        SoLoader.externalSoMapping = OpenSourceMergedSoMapping
      }
      SoLoader.init(this, 0)
    } catch (e: IOException) {
      // On an IOException the error is reported and onCreate returns, which skips the flags, the
      // bootstrap and the listeners.
      Diagnostics.safeAssertException(e)
      return
    }

    // Each channel picks exactly one override. With the fixed string above, this selects
    // OverrideFlags(1).
    when (ReleaseChannelHolder.channel) {
      ReleaseChannel.DEV -> ReactNativeFeatureFlagsCxxInterop.override(DefaultFlags(0))
      ReleaseChannel.NIGHTLY -> ReactNativeFeatureFlagsCxxInterop.override(OverrideFlags(0))
      ReleaseChannel.STABLE -> ReactNativeFeatureFlagsCxxInterop.override(OverrideFlags(1))
    }

    // Runs only after the feature-flag override is in place.
    ReactBootstrap.initialize()

    setEdgeToEdgeFeatureFlagOn()

    // Lifecycle listeners are created once from the plugins and then cached.
    var listeners = ListenerCache.listeners
    // Whichever of onCreate or onConfigurationChanged runs first creates and caches the list, so
    // plugins are asked only once.
    if (listeners == null) {
      val created = ArrayList<LifecycleListener>()
      PluginLoader.loadPlugins().forEach { plugin ->
        created.addAll(plugin.createApplicationLifecycleListeners(this))
      }
      ListenerCache.listeners = created
      listeners = created
    }
    // Listeners are called in plugin order, then in the order each plugin returned them.
    listeners.forEach { listener ->
      listener.onCreate(this)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Same cache check as onCreate, so this works even if onCreate returned early.
    var listeners = ListenerCache.listeners
    if (listeners == null) {
      val created = ArrayList<LifecycleListener>()
      PluginLoader.loadPlugins().forEach { plugin ->
        created.addAll(plugin.createApplicationLifecycleListeners(this))
      }
      ListenerCache.listeners = created
      listeners = created
    }
    listeners.forEach { listener ->
      listener.onConfigurationChanged(newConfig)
    }
  }
}
