// Stand-in for expo-audio's player base class.
package expo.modules.audio;

/**
 * The lock-screen state of a player: whether it is the lock screen's active player, and the
 * metadata and controls shown there.
 */
public abstract class BaseAudioPlayer {
    public boolean activeForLockScreen;
    public Metadata metadata;
    public AudioLockScreenOptions lockScreenOptions;

    public void updateLockScreen(boolean active, Metadata metadata, AudioLockScreenOptions options) {
        this.activeForLockScreen = active;
        this.metadata = metadata;
        this.lockScreenOptions = options;
    }

    public void updateMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
