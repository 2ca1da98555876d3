// Stand-in for kotlin.time.DurationKt.toDuration under a placeholder name.
package unnamed;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class DurationMath {
    private DurationMath() {
    }

    /** The raw value of the Duration of this many units. */
    public static long toDuration(double value, DurationUnit unit) {
        return DurationKt.toDuration(value, unit);
    }
}
