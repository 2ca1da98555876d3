// Stand-in for a library's ordered set of listeners (placeholder name).
package unnamed;

import java.util.LinkedHashSet;

/**
 * A set of listeners, kept in the order they joined.
 */
public class ListenerGroup {
    public final LinkedHashSet<Object> members = new LinkedHashSet<>();
}
