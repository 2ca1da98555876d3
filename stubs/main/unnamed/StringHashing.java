// Stand-in for a data class's hashCode step as R8 outlined it (placeholder name).
package unnamed;

import java.util.Objects;

public final class StringHashing {
    private StringHashing() {
    }

    /** (accumulator + hash of value) * multiplier. */
    public static int mixString(int accumulator, int multiplier, String value) {
        return (accumulator + Objects.hashCode(value)) * multiplier;
    }
}
