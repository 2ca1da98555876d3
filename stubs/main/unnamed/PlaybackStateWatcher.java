// Stand-in for a media player wrapper's state watcher (placeholder name).
package unnamed;

/**
 * Watches a player for its owner: while state is active, the owner's player state may be updated.
 */
public final class PlaybackStateWatcher {
    public final State state = new State();
    public final Owner owner;

    public PlaybackStateWatcher(Player player) {
        this.owner = new Owner(player);
    }

    /**
     * Whether the watcher is active.
     */
    public static final class State {
        public volatile boolean active;
    }

    /**
     * The owner of the watched player.
     */
    public static final class Owner {
        public final Player player;

        Owner(Player player) {
            this.player = player;
        }
    }

    /**
     * A player whose playback state and play-when-ready flag can be set.
     */
    public interface Player {
        void updateState(int playbackState, boolean playWhenReady);
    }
}
