// Stand-in for kotlin.ranges.RangesKt.coerceIn under a placeholder name.
package unnamed;

import kotlin.ranges.RangesKt;

public final class RangeOps {
    private RangeOps() {
    }

    public static float clamp(float value, float min, float max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
