// Stand-in for media3's bundle utilities (placeholder name).
package unnamed;

import android.os.Bundle;

public final class BundleUtils {
    public static final String NAME = BundleUtils.class.getName();

    private BundleUtils() {
    }

    /** A copy of the bundle, or null for null. */
    public static Bundle copy(Bundle bundle) {
        return bundle == null ? null : new Bundle(bundle);
    }
}
