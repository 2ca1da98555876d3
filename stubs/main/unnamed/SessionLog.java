// Stand-in for media3's Log (placeholder name).
package unnamed;

import android.util.Log;

/**
 * The media session's log.
 */
public final class SessionLog {
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void note(String tag, String message) {
        Log.i(tag, message);
    }
}
