// Stand-in for kotlin.text.CharsKt.checkRadix under a placeholder name.
package unnamed;

import kotlin.text.CharsKt;

public final class Radix {
    private Radix() {
    }

    /** Throws IllegalArgumentException unless radix is in 2..36. */
    public static void check(int radix) {
        CharsKt.checkRadix(radix);
    }
}
