// Stand-in for kotlin.time.DurationUnit under a placeholder name.
package unnamed;

import kotlin.time.DurationUnit;

public final class TimeUnitKind {
    public static final DurationUnit SECONDS = DurationUnit.SECONDS;

    private TimeUnitKind() {
    }
}
