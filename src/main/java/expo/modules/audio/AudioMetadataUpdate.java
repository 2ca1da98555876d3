/*
 * Defers a lock screen update for audio playback. invoke casts the stored player to AudioPlayer
 * for kind 0, or to AudioPlaylist for any other kind, then forwards the active flag, metadata and
 * options to updateLockScreen and returns Unit.
 */
package expo.modules.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.LockScreenPlayer;

/**
 * Updates the lock screen state of a player or playlist, selected by {@code kind}.
 */
public final class AudioMetadataUpdate implements Function0<Object> {
    public final int kind;
    public final BaseAudioPlayer player;
    public final boolean active;
    public final Metadata metadata;
    public final AudioLockScreenOptions options;

    /**
     * active is passed unchanged as the first argument of updateLockScreen.
     */
    public AudioMetadataUpdate(BaseAudioPlayer player, boolean active, Metadata metadata, AudioLockScreenOptions options, int kind) {
        this.kind = kind;
        this.player = player;
        this.active = active;
        this.metadata = metadata;
        this.options = options;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                {
                    // This assignment compiles only because AudioPlayer is a LockScreenPlayer. If
                    // kind is 0 but player is a playlist, the cast throws ClassCastException
                    // before any update happens.
                    LockScreenPlayer target = (AudioPlayer) player;
                    target.updateLockScreen(active, metadata, options);
                    return Unit.INSTANCE;
                }
            default:
                {
                    // This has the same shape as the kind 0 branch, so an AudioPlayer passed with
                    // a nonzero kind fails here.
                    LockScreenPlayer target = (AudioPlaylist) player;
                    target.updateLockScreen(active, metadata, options);
                    return Unit.INSTANCE;
                }
        }
    }
}
