// Stand-in for a data class's hashCode step as R8 outlined it (placeholder name).
package unnamed;

public final class BooleanHashing {
    private BooleanHashing() {
    }

    /** (accumulator + hash of value) * multiplier. */
    public static int mixBoolean(int accumulator, int multiplier, boolean value) {
        return (accumulator + Boolean.hashCode(value)) * multiplier;
    }
}
