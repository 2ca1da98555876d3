// Stand-in for Kotlin metadata's name validation (placeholder name).
package unnamed;

public final class NameChecks {
    private NameChecks() {
    }

    /** Throws unless the name is a single non-empty segment, free of '.' and '/'. */
    public static void validate(SimpleName name) {
        String value = name.value;
        if (value.isEmpty() || value.indexOf('.') >= 0 || value.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Invalid name: " + value);
        }
    }
}
