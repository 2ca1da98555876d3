// Stand-in for Guava's ObjectArrays.checkElementsNotNull (placeholder name).
package unnamed;

public final class ArrayChecks {
    private ArrayChecks() {
    }

    /** Throws NullPointerException when one of the first count elements is null. */
    public static void checkElementsNotNull(int count, Object[] array) {
        for (int i = 0; i < count; i++) {
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
    }
}
