// Stand-in for a media player's watchdog that asks for a player reset after long use (placeholder name).
package unnamed;

/**
 * Counts the time since the held player was last reset.
 */
public final class RenderWatchdog {
    public final PlayerHolder playerHolder;
    public long elapsedSinceReset;

    public RenderWatchdog(Object player) {
        this.playerHolder = new PlayerHolder(player);
    }

    /**
     * Holds the watched player.
     */
    public static final class PlayerHolder {
        public final Object player;

        PlayerHolder(Object player) {
            this.player = player;
        }
    }
}
