// Stand-in for dynamicanimation's FrameCallbackScheduler16 (placeholder name).
package unnamed;

import android.view.Choreographer;

/**
 * Holds the Choreographer of the thread it was made on, which frame callbacks are posted to.
 */
public final class ChoreographerHolder {
    public final Object choreographer = Choreographer.getInstance();
}
