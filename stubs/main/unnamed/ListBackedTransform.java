// Stand-in for the Kotlin compiler's list-backed type transform base (placeholder name).
package unnamed;

import java.util.List;

/**
 * A transform over a list of sources; subclasses map each source to a type.
 */
public abstract class ListBackedTransform {
    public final List sources;

    public ListBackedTransform(List sources) {
        this.sources = sources;
    }

    public abstract TypeRef transform(TypeSource source);
}
