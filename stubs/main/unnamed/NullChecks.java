// Stand-in for kotlin.jvm.internal.Intrinsics.checkNotNull under a placeholder name.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {
    private NullChecks() {
    }

    /** Throws NullPointerException with message when value is null. */
    public static void checkNotNull(Object value, String message) {
        Intrinsics.checkNotNull(value, message);
    }
}
