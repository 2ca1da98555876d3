// Stand-in for a data class's hashCode step as R8 outlined it (placeholder name).
package unnamed;

public final class LongHashing {
    private LongHashing() {
    }

    /** (accumulator + hash of value) * multiplier. */
    public static int mixLong(int accumulator, int multiplier, long value) {
        return (accumulator + Long.hashCode(value)) * multiplier;
    }
}
