// Stand-in for MediaSessionCompat's MediaSessionImplApi21 (placeholder name).
package unnamed;

import android.media.session.MediaSession;

/**
 * The framework session behind a compat session.
 */
public final class SessionCompatImpl {
    public final MediaSession mediaSession;

    public SessionCompatImpl(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }
}
