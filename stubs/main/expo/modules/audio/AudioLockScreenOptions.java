// Stand-in for expo-audio's AudioLockScreenOptions record.
package expo.modules.audio;

/** The controls shown on the lock screen. */
public final class AudioLockScreenOptions {
}
