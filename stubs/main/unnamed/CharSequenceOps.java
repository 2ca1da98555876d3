// Stand-in for kotlin.text.StringsKt's trim and startsWith under a placeholder name.
package unnamed;

import kotlin.text.StringsKt;

public final class CharSequenceOps {
    private CharSequenceOps() {
    }

    public static CharSequence trim(String value) {
        return StringsKt.trim((CharSequence) value);
    }

    public static boolean startsWith(String value, char c) {
        return StringsKt.startsWith(value, c, false);
    }
}
