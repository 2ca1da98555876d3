// Stand-in for the Kotlin compiler's TypeConstructor (placeholder name).
package unnamed;

public interface TypeConstructorRef {
    /** The declared classifier, or null when the constructor has none. */
    ClassifierRef declaration();
}
