// Stand-in for React Native's new-architecture entry point: release level, its feature flag sets and the bootstrap.
package unnamed

import com.facebook.soloader.SoLoader

enum class ReleaseChannel {
  DEV,
  NIGHTLY,
  STABLE,
}

object ReleaseChannelHolder {
  @Volatile
  @JvmStatic
  var channel: ReleaseChannel = ReleaseChannel.STABLE
}

/** React Native's default feature flags; [kind] picks the merged set. */
class DefaultFlags(val kind: Int)

/** A feature flag set that overrides the defaults; [kind] picks the merged set (0 nightly, 1 stable). */
class OverrideFlags(val kind: Int)

/** Brings the new architecture up; native libraries must be ready first. */
object ReactBootstrap {
  @Volatile
  @JvmStatic
  var initialized: Boolean = false

  @JvmStatic
  fun initialize() {
    check(SoLoader.isInitialized()) { "SoLoader.init must run before ReactBootstrap.initialize" }
    initialized = true
  }
}
