// Stand-in for a library's source of listener callbacks (placeholder name).
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls back the listeners it holds.
 */
public class ListenerSource {
    public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public void removeListener(Object listener) {
        this.listeners.remove(listener);
    }
}
