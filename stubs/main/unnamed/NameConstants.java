// Stand-in for Kotlin metadata's SpecialNames (placeholder name).
package unnamed;

public final class NameConstants {
    /** The special name of local declarations. */
    public static final SimpleName LOCAL = new SimpleName("<local>");

    private NameConstants() {
    }
}
