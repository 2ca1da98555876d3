// Stand-in for dynamicanimation's duration scale change listener (placeholder name).
package unnamed;

import android.animation.ValueAnimator;

/**
 * Copies the system animator duration scale into its handler when the scale changes.
 */
public final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    private final FrameAnimationHandler handler;

    public DurationScaleListener(FrameAnimationHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onChanged(float scale) {
        this.handler.durationScale = scale;
    }
}
