// Stand-in for the Kotlin compiler's ClassifierDescriptor (placeholder name).
package unnamed;

public interface ClassifierRef {
    String fqName();

    /** True for a class, false for other classifiers such as type parameters. */
    boolean isClass();
}
