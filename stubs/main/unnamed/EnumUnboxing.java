// Stand-in for R8's ordinal of an enum it unboxed to an int (placeholder name).
package unnamed;

public final class EnumUnboxing {
    private EnumUnboxing() {
    }

    /**
     * An unboxed enum value is its ordinal plus one.
     */
    public static int ordinalOf(int unboxed) {
        return unboxed - 1;
    }
}
