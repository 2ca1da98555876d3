// Stand-in for a media player's state as its watchdog flags it (placeholder name).
package unnamed;

/**
 * needsReset asks for the player to be reset before its next use.
 */
public class MediaPlayerState {
    public volatile boolean needsReset;
}
