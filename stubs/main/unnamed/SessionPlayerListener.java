// Stand-in for media3-session's MediaSessionImpl.PlayerListener (placeholder name).
package unnamed;

/**
 * Listens to one player for its session: a change of the player's available commands reaches the
 * session while that player is still the session's current one.
 */
public final class SessionPlayerListener {
    public final MediaSessionCore session;
    public final PlayerAdapter player;

    public SessionPlayerListener(MediaSessionCore session, PlayerAdapter player) {
        this.session = session;
        this.player = player;
    }

    public void onAvailableCommandsChanged(Object commands) {
        if (session.currentPlayer == player) {
            session.handleAvailableCommandsChanged(commands);
        }
    }
}
