// Stand-in for expo-sqlite's SQLAction (placeholder name).
package unnamed;

public enum ChangeType {
    INSERT("insert"),
    UPDATE("update"),
    DELETE("delete");

    public final String value;

    ChangeType(String value) {
        this.value = value;
    }
}
