// Stand-in for expo-audio's Metadata record.
package expo.modules.audio;

/** The track metadata shown on the lock screen. */
public final class Metadata {
}
