// Stand-in for the Kotlin compiler's StandardNames of built-in classes (placeholder name).
package unnamed;

public final class BuiltinNames {
    public static final BuiltinNames PRIMARY = new BuiltinNames("kotlin.Any");
    public static final BuiltinNames SECONDARY = new BuiltinNames("kotlin.Nothing");
    public static final BuiltinNames TERTIARY = new BuiltinNames("kotlin.Unit");
    public static final BuiltinNames QUATERNARY = new BuiltinNames("kotlin.Array");

    public final String fqName;

    private BuiltinNames(String fqName) {
        this.fqName = fqName;
    }
}
