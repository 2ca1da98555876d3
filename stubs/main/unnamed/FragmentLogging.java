// Stand-in for the fragment library's FragmentManager.isLoggingEnabled (placeholder name).
package unnamed;

import android.util.Log;

public final class FragmentLogging {
    private FragmentLogging() {
    }

    /**
     * Whether the FragmentManager tag logs at level.
     */
    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
