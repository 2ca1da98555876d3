// Stand-in for react-native-keyboard-controller's emitEvent and dispatchEvent helpers (placeholder name).
package unnamed;

import com.facebook.react.bridge.WritableMap;

public final class EventSinks {
    /** Sends a named device event; with no sink nothing is sent. */
    public static void sendEvent(EventSink sink, String eventName, WritableMap params) {
        if (sink != null) {
            sink.emit(eventName, params);
        }
    }

    /** Dispatches a view's transition event; with no sink nothing is sent. */
    public static void dispatch(EventSink sink, KeyboardTransitionEvent event) {
        if (sink != null) {
            sink.dispatchEvent(event);
        }
    }
}
