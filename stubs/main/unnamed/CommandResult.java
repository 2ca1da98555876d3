// Stand-in for media3-session's SessionResult (placeholder name).
package unnamed;

import android.os.Bundle;

/**
 * The result of a session command: a result code and extras.
 */
public final class CommandResult {
    public final int resultCode;
    public final Bundle extras;

    public CommandResult(int resultCode) {
        this(resultCode, Bundle.EMPTY);
    }

    public CommandResult(int resultCode, Bundle extras) {
        this.resultCode = resultCode;
        this.extras = extras;
    }
}
