// Stand-in for kotlin.NoWhenBranchMatchedException's throw site (placeholder name).
package unnamed;

import kotlin.NoWhenBranchMatchedException;

public final class Branches {
    private Branches() {
    }

    public static void noMatch() {
        throw new NoWhenBranchMatchedException();
    }
}
