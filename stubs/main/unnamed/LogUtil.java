// Stand-in for CameraX's Logger (placeholder name).
package unnamed;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logs with no level check, unlike CameraX's Logger, which first checks its minimum log level.
     */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
