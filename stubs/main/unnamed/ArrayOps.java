// Stand-in for kotlin.collections.ArraysKt under a placeholder name.
package unnamed;

import java.util.Comparator;

import kotlin.collections.ArraysKt;

public final class ArrayOps {
    private ArrayOps() {
    }

    /** Sorts the array in place with the comparator. */
    public static void sortWith(Object[] array, Comparator comparator) {
        ArraysKt.sortWith(array, comparator);
    }
}
