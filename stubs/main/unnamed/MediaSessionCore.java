// Stand-in for media3-session's MediaSessionImpl (placeholder name).
package unnamed;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * A media session: its current player and that player's snapshot, and the media1 session it keeps
 * in step. Media button intents play or pause the current player.
 */
public class MediaSessionCore {
    public final LegacySessionStub legacyStub;
    public PlayerAdapter currentPlayer;
    public SessionPlayerListener playerListener;
    public PlayerState playerInfo = PlayerState.DEFAULT;
    public Object availableCommands;
    public ControllerIdentity mediaButtonController;
    private ControllerIdentity controllerForCurrentRequest;

    public MediaSessionCore(LegacySessionStub legacyStub) {
        this.legacyStub = legacyStub;
    }

    public PlayerState currentState() {
        return this.playerInfo;
    }

    public void handleAvailableCommandsChanged(Object commands) {
        this.availableCommands = commands;
    }

    /** The controller media button intents come from, or null when none is known. */
    public ControllerIdentity getMediaButtonController() {
        return this.mediaButtonController;
    }

    /** The controller whose command the session is handling now, or null between commands. */
    public ControllerIdentity getControllerForCurrentRequest() {
        return this.controllerForCurrentRequest;
    }

    /**
     * Plays, pauses or toggles the current player for a key-down media button intent from
     * controller. Returns false for any intent it does not handle.
     */
    public boolean handleMediaButtonIntent(ControllerIdentity controller, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        PlayerAdapter player = this.currentPlayer;
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
                || event.getAction() != KeyEvent.ACTION_DOWN || player == null) {
            return false;
        }
        this.controllerForCurrentRequest = controller;
        try {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (player.getPlayWhenReady()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    return true;
                default:
                    return false;
            }
        } finally {
            this.controllerForCurrentRequest = null;
        }
    }
}
