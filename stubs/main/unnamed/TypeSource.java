// Stand-in for the Kotlin compiler's type source handed to a transform (placeholder name).
package unnamed;

public interface TypeSource {
}
