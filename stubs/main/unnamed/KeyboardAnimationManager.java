// Stand-in for react-native-keyboard-controller's KeyboardAnimationCallback (placeholder name).
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.HashSet;

/**
 * Follows the keyboard's show and hide transitions over view and reports them through eventSink.
 * Heights are in dp.
 */
public class KeyboardAnimationManager {
    public final View view;
    public final EventSink eventSink;
    public final int surfaceId;
    public final HashSet<TransitionListener> transitionListeners = new HashSet<>();
    public boolean keyboardVisible;
    public double lastKeyboardHeight;
    public int currentProgress;
    public int targetProgress;
    public Object activeTransition;
    public Runnable pendingWork;

    public KeyboardAnimationManager(View view, EventSink eventSink, int surfaceId) {
        this.view = view;
        this.eventSink = eventSink;
        this.surfaceId = surfaceId;
    }

    /** The keyboard's height above the navigation bar, from insets or, when null, the view's window. */
    public double getKeyboardHeight(Object insets) {
        WindowInsetsCompat windowInsets = insets != null ? (WindowInsetsCompat) insets : rootInsets();
        if (windowInsets == null) {
            return 0;
        }
        int keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                - windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        return Math.max(keyboard, 0) / view.getResources().getDisplayMetrics().density;
    }

    public boolean isKeyboardVisible() {
        WindowInsetsCompat windowInsets = rootInsets();
        return windowInsets != null && windowInsets.isVisible(WindowInsetsCompat.Type.ime());
    }

    private WindowInsetsCompat rootInsets() {
        WindowInsets root = view.getRootWindowInsets();
        return root != null ? WindowInsetsCompat.toWindowInsetsCompat(root) : null;
    }

    /** Runs now the work posted on the view and not yet run. */
    public void finishPending() {
        Runnable work = this.pendingWork;
        this.pendingWork = null;
        if (work != null) {
            view.removeCallbacks(work);
            work.run();
        }
    }

    public WritableMap createHeightEvent(double height) {
        WritableMap event = Arguments.createMap();
        event.putDouble("height", height);
        return event;
    }
}
