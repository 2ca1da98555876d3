// Stand-in for the Kotlin compiler's type utilities (placeholder name).
package unnamed;

public final class TypeHelpers {
    private TypeHelpers() {
    }

    public static boolean isErrorType(TypeRef type) {
        return type.isError();
    }

    /** The classifier as a class, or null when it is not a class. */
    public static Object asClassDescriptor(ClassifierRef classifier) {
        return classifier.isClass() ? classifier : null;
    }

    /** True when the type's declared classifier has the fully qualified name fqName. */
    public static boolean hasFqName(TypeRef type, String fqName) {
        ClassifierRef declaration = type.typeConstructor().declaration();
        return declaration != null && fqName.equals(declaration.fqName());
    }
}
