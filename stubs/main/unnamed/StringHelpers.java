// Stand-in for kotlin.text.StringsKt.replace under a placeholder name.
package unnamed;

import kotlin.text.StringsKt;

public final class StringHelpers {
    private StringHelpers() {
    }

    public static String replaceChar(String value, char oldChar, char newChar) {
        return StringsKt.replace(value, oldChar, newChar, false);
    }
}
