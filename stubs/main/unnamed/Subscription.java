// Stand-in for a library's disposable listener subscription (placeholder name).
package unnamed;

import java.util.LinkedHashSet;

/**
 * Keeps listener registered on source while it is held in parent's subscriptions; disposing it
 * undoes both once.
 */
public final class Subscription {
    public final Parent parent;
    public final ListenerSource source;
    public final Object listener;
    public boolean disposed;

    public Subscription(Parent parent, ListenerSource source, Object listener) {
        this.parent = parent;
        this.source = source;
        this.listener = listener;
    }

    /**
     * The owner of a set of subscriptions.
     */
    public static final class Parent {
        public final LinkedHashSet<Subscription> subscriptions = new LinkedHashSet<>();
    }
}
