// Stand-in for dynamicanimation's SpringAnimation (placeholder name).
package unnamed;

import android.util.FloatProperty;

/**
 * Animates a float property of target along spring, kept within minValue and maxValue. A
 * pendingPosition other than Float.MAX_VALUE is a new final position to take on the next frame;
 * endRequested makes the next frame jump to the end. lastFrameTime is 0 until the first frame.
 */
public class SpringMotion<T> {
    private static final ThreadLocal<FrameAnimationHandler> HANDLERS = ThreadLocal.withInitial(FrameAnimationHandler::new);

    private final T target;
    private final FloatProperty<T> property;
    public final SpringModel spring;
    public long lastFrameTime;
    public float value;
    public float velocity;
    public float pendingPosition = Float.MAX_VALUE;
    public float minValue = -Float.MAX_VALUE;
    public float maxValue = Float.MAX_VALUE;
    public boolean endRequested;

    public SpringMotion(T target, FloatProperty<T> property, SpringModel spring) {
        this.target = target;
        this.property = property;
        this.spring = spring;
        this.value = property.get(target);
    }

    /**
     * The animation handler of the calling thread.
     */
    public static FrameAnimationHandler animationHandler() {
        return HANDLERS.get();
    }

    public void setPropertyValue(float value) {
        this.property.setValue(this.target, value);
    }

    /**
     * Ends the animation: its handler entry is cleared for compaction, and the next start begins
     * with a fresh first frame.
     */
    public void endAnimation(boolean canceled) {
        FrameAnimationHandler handler = animationHandler();
        int index = handler.animations.indexOf(this);
        if (index >= 0) {
            handler.animations.set(index, null);
            handler.listDirty = true;
        }
        handler.delayedStartTimes.remove(this);
        this.lastFrameTime = 0L;
    }
}
