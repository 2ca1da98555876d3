// Stand-in for a data class's hashCode step as R8 outlined it (placeholder name).
package unnamed;

public final class IntHashing {
    private IntHashing() {
    }

    /** (accumulator + value) * multiplier; the value comes first here. */
    public static int mixInt(int value, int accumulator, int multiplier) {
        return (accumulator + Integer.hashCode(value)) * multiplier;
    }
}
