/*
 * Checks MainApplication's startup against process-wide singletons: the release channel, SoLoader
 * with its merged so mapping, the React Native feature-flag provider, the bootstrap flag, the
 * edge-to-edge flag and a cached list of lifecycle listeners. It also checks the single ReactHost
 * that every MainApplication instance in the process shares. Robolectric has already run onCreate,
 * so the @Before reset puts those globals back and each test sees a first start. The tests cover a
 * normal and a repeated start, a SoLoader failure that stops the remaining steps, and the host's
 * package order, bundle paths and Expo module registry.
 */
package com.norverio.companion

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import expo.modules.ExpoModulesPackageList
import expo.modules.adapters.react.NativeModulesProxy
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.Diagnostics
import unnamed.LifecycleListener
import unnamed.ListenerCache
import unnamed.NumberedPackage
import unnamed.OverrideFlags
import unnamed.PluginHostListener
import unnamed.ReactBootstrap
import unnamed.ReactHostHolder
import unnamed.ReleaseChannel
import unnamed.ReleaseChannelHolder
import unnamed.TaggedPackage

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /**
   * Robolectric builds the manifest's application class, which is why this cast holds.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Records every application and configuration that the startup code forwards to cached
   * listeners.
   */
  private class Recorder : LifecycleListener {
    val created = mutableListOf<Application>()
    val changed = mutableListOf<Configuration>()

    override fun onCreate(application: Application) {
      created.add(application)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
      changed.add(newConfig)
    }
  }

  /** Robolectric has already started the app; the process-wide state goes back to before it. */
  @Before
  fun freshProcess() {
    SoLoader.deinitForTest()
    ReactNativeFeatureFlagsCxxInterop.dangerouslyReset()
    ReactBootstrap.initialized = false
    ReleaseChannelHolder.channel = ReleaseChannel.DEV
    // A null cache makes the next onCreate build the listener list from the app's plugins again.
    ListenerCache.listeners = null
  }

  @Test
  fun startRunsEachStepOnceAndListenersComeFromTheCache() {
    app.onCreate()
    assertEquals(ReleaseChannel.STABLE, ReleaseChannelHolder.channel)
    assertSame(OpenSourceMergedSoMapping, SoLoader.externalSoMapping)
    assertTrue(SoLoader.isInitialized())
    assertEquals(1, (ReactNativeFeatureFlagsCxxInterop.provider as OverrideFlags).kind)
    assertTrue(ReactBootstrap.initialized)
    assertTrue(isEdgeToEdgeFeatureFlagOn)
    // Built from the app's plugins (none has listeners) and kept.
    assertEquals(emptyList<LifecycleListener>(), ListenerCache.listeners)

    val recorder = Recorder()
    // Putting the recorder into the cache shows that the second onCreate uses the cached list
    // instead of rebuilding it.
    ListenerCache.listeners = listOf(recorder)
    app.onCreate()
    // A copied configuration with a changed font scale. The listener has to receive this exact
    // object.
    val config = Configuration(app.resources.configuration).apply { fontScale = 2f }
    app.onConfigurationChanged(config)
    assertEquals(listOf<Application>(app), recorder.created)
    assertEquals(listOf(config), recorder.changed)
  }

  @Test
  fun soLoaderFailureReportsAndSkipsTheRest() {
    // A plain file where the lib-main directory is expected makes SoLoader's setup fail with the
    // IOException looked for below.
    val libs = File(app.applicationInfo.dataDir, "lib-main")
    libs.deleteRecursively()
    libs.createNewFile()
    val recorder = Recorder()
    ListenerCache.listeners = listOf(recorder)
    try {
      app.onCreate()
    } finally {
      // Removing the file in finally keeps the broken directory from leaking into later tests in
      // the same process.
      libs.delete()
    }
    // The failure is logged under Diagnostics.TAG, and every later step is skipped: no flag
    // provider, no bootstrap, and no listener called.
    assertTrue(ShadowLog.getLogsForTag(Diagnostics.TAG).any { it.throwable is IOException })
    assertNull(ReactNativeFeatureFlagsCxxInterop.provider)
    assertFalse(ReactBootstrap.initialized)
    assertTrue(recorder.created.isEmpty())
  }

  @Test
  fun oneReactHostPerProcessReachesTheExpoModules() {
    (ReactHostHolder.instance as? ReactHostImpl)?.destroy("new process", null)
    ReactHostHolder.instance = null
    val host = app.reactHost as ReactHostImpl
    val other = MainApplication()
    // attachBaseContext is protected, so reflection attaches the second instance to the running
    // app. Its reactHost must be the same object as the first.
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
      .apply { isAccessible = true }
      .invoke(other, app)
    assertSame(host, other.reactHost)
    assertSame(host, ReactHostHolder.instance)

    // A class name alone can't tell apart several instances of one package class, so the tag or
    // number is appended.
    val packages = host.delegate.reactPackages.map {
      it.javaClass.simpleName + ((it as? TaggedPackage)?.tag ?: (it as? NumberedPackage)?.number ?: "")
    }
    // The order of the package list is part of what is checked.
    assertEquals(
      "CorePackage TaggedPackage1 ExtraPackage TaggedPackage0 BasePackage NumberedPackage0 ReanimatedPackage " +
        "NumberedPackage2 NumberedPackage1 SvgPackage TaggedPackage2 WorkletsPackage",
      packages.joinToString(" "),
    )
    assertEquals(".expo/.virtual-metro-entry", host.delegate.jsMainModulePath)
    assertEquals("index.android.bundle", host.delegate.jsBundleAssetPath)
    assertTrue(host.reactInstanceEventListeners.single() is PluginHostListener)

    host.start()
    val context = host.currentReactContext!!
    // Calling start again is a no-op that keeps the same React context.
    host.start()
    assertSame(context, host.currentReactContext)
    // The Expo registry is reached through NativeModulesProxy. It must hold exactly the generated
    // module list, in that order.
    val registry = context.getNativeModule(NativeModulesProxy::class.java)!!.appContext.registry
    assertEquals(ExpoModulesPackageList().getModulesList(), registry.map { it.module.javaClass })
    assertTrue(registry.any { it.name == "HpkeSeal" })
  }
}
