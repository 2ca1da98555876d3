// Stand-in for kotlin.collections.CollectionsKt.joinToString$default under a placeholder name.
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class JoinOps {
    private JoinOps() {
    }

    /**
     * Joins transform(element) for each element between prefix and postfix. The mask marks the
     * arguments left at their defaults; limit and truncation are never passed, so they always are.
     */
    public static String join(List list, String separator, String prefix, String postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(list, separator, prefix, postfix, -1, "...", transform);
    }
}
