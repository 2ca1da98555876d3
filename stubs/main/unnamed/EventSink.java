// Stand-in for React Native's event dispatch as react-native-keyboard-controller uses it (placeholder name).
package unnamed;

import com.facebook.react.bridge.WritableMap;

/**
 * Carries a view's keyboard events to JavaScript: named device events and the view's own
 * transition events.
 */
public interface EventSink {
    void emit(String eventName, WritableMap params);

    void dispatchEvent(KeyboardTransitionEvent event);
}
