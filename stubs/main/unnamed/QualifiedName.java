// Stand-in for Kotlin metadata's FqName (placeholder name).
package unnamed;

/**
 * A dotted fully qualified name; ROOT is the empty name.
 */
public final class QualifiedName {
    public static final QualifiedName ROOT = new QualifiedName("");

    public final Raw raw;

    public QualifiedName(String value) {
        this.raw = new Raw(value);
    }

    /** The unchecked text of the name. */
    public static final class Raw {
        public final String value;

        Raw(String value) {
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QualifiedName && raw.value.equals(((QualifiedName) obj).raw.value);
    }

    @Override
    public int hashCode() {
        return raw.value.hashCode();
    }

    @Override
    public String toString() {
        return raw.value;
    }
}
