/*
 * Defers a metadata update. invoke casts the stored player to AudioPlayer when kind is 0 and to
 * AudioPlaylist otherwise, calls updateMetadata with the stored metadata and returns Unit.
 */
package expo.modules.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Passes metadata to a player or playlist, selected by {@code kind}.
 */
public final class PlayerMetadataSetter implements Function0<Object> {
    public final int kind;
    public final BaseAudioPlayer player;
    public final Metadata metadata;

    public PlayerMetadataSetter(BaseAudioPlayer player, Metadata metadata, int kind) {
        this.kind = kind;
        this.player = player;
        this.metadata = metadata;
    }

    @Override
    public Object invoke() {
        // The player's runtime type must match kind, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((AudioPlayer) player).updateMetadata(metadata);
                return Unit.INSTANCE;
            default:
                ((AudioPlaylist) player).updateMetadata(metadata);
                return Unit.INSTANCE;
        }
    }
}
