// Stand-in for media3's DefaultAnalyticsCollector (placeholder name).
package unnamed;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Sends player analytics events to its listeners: sendEvent queues an event with its flag, and
 * listeners.flushEvents delivers the queued events in order.
 */
public class PlaybackEventCollector {
    public final Listeners listeners = new Listeners();

    /**
     * The time stamp of an event sent now.
     */
    public Object currentEventTime() {
        return SystemClock.elapsedRealtime();
    }

    public void sendEvent(Object eventTime, int eventFlag, EventInvoker invoker) {
        this.listeners.queued.add(listener -> invoker.invoke(listener, eventTime, eventFlag));
    }

    /**
     * An analytics listener.
     */
    public interface Listener {
        void onPlayerReleased(Object eventTime, int eventFlag);
    }

    /**
     * media3's ListenerSet: the listeners and the events queued for them.
     */
    public static final class Listeners {
        public final CopyOnWriteArrayList<Listener> members = new CopyOnWriteArrayList<>();
        final ArrayDeque<Consumer<Listener>> queued = new ArrayDeque<>();

        public void flushEvents() {
            Consumer<Listener> event;
            while ((event = this.queued.poll()) != null) {
                for (Listener listener : this.members) {
                    event.accept(listener);
                }
            }
        }
    }
}
