// Stand-in for media3-session's MediaSession.ControllerInfo (placeholder name).
package unnamed;

import android.os.Bundle;

/**
 * A controller connected to a session: its caller, the library and interface versions it speaks,
 * whether it is trusted, its callback and the hints it connected with.
 */
public final class ControllerIdentity {
    public final RemoteCaller caller;
    public final int libraryVersion;
    public final int interfaceVersion;
    public final boolean trusted;
    public final Object callback;
    public final Bundle connectionHints;

    public ControllerIdentity(RemoteCaller caller, int libraryVersion, int interfaceVersion, boolean trusted, Object callback, Bundle connectionHints) {
        this.caller = caller;
        this.libraryVersion = libraryVersion;
        this.interfaceVersion = interfaceVersion;
        this.trusted = trusted;
        this.callback = callback;
        this.connectionHints = connectionHints;
    }
}
