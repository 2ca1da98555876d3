// Stand-in for the Kotlin compiler's StandardNames of built-in classes (placeholder name).
package unnamed;

public final class BuiltinNames {
    public static final BuiltinNames ANY = new BuiltinNames("kotlin.Any");
    public static final BuiltinNames NOTHING = new BuiltinNames("kotlin.Nothing");
    public static final BuiltinNames UNIT = new BuiltinNames("kotlin.Unit");
    public static final BuiltinNames ARRAY = new BuiltinNames("kotlin.Array");

    public final String fqName;

    private BuiltinNames(String fqName) {
        this.fqName = fqName;
    }
}
