// Stand-in for media3-session's MediaSessionLegacyStub (placeholder name).
package unnamed;

import android.os.RemoteException;

/**
 * A session's media1 side: the callback told of player changes and the compat session whose impl
 * is a SessionCompatImpl.
 */
public class LegacySessionStub {
    public final LegacyCallback legacyCallback;
    public final SessionCompat sessionCompat;

    public LegacySessionStub(LegacyCallback legacyCallback, SessionCompat sessionCompat) {
        this.legacyCallback = legacyCallback;
        this.sessionCompat = sessionCompat;
    }

    public interface LegacyCallback {
        void onPlayerChanged(int sequence, PlayerAdapter player) throws RemoteException;
    }

    public static final class SessionCompat {
        public final Object impl;

        public SessionCompat(Object impl) {
            this.impl = impl;
        }
    }
}
