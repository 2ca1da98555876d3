// Stand-in for kotlin.text.StringsKt.repeat, count first, under a placeholder name.
package unnamed;

import kotlin.text.StringsKt;

public final class StringOps {
    private StringOps() {
    }

    public static String repeat(int count, CharSequence value) {
        return StringsKt.repeat(value, count);
    }
}
