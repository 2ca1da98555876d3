// Stand-in for the reference from a library's task to its owner (placeholder name).
package unnamed;

/**
 * Holds the object that owns a task.
 */
public final class OwnerReference {
    public Object value;

    public OwnerReference(Object value) {
        this.value = value;
    }
}
