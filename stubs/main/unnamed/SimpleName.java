// Stand-in for Kotlin metadata's Name (placeholder name).
package unnamed;

public final class SimpleName {
    public final String value;

    public SimpleName(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleName && value.equals(((SimpleName) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
