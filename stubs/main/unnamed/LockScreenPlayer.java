// Stand-in for expo-audio's lock-screen player contract (placeholder name).
package unnamed;

import expo.modules.audio.AudioLockScreenOptions;
import expo.modules.audio.Metadata;

public interface LockScreenPlayer {
    /** Makes the player the lock screen's active player (or not) with this metadata and options. */
    void updateLockScreen(boolean active, Metadata metadata, AudioLockScreenOptions options);
}
