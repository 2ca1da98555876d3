// Stand-in for a library's holder of one value (placeholder name).
package unnamed;

/**
 * Holds one value that any thread may read or replace.
 */
public class ValueHolder {
    public volatile Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
