// Stand-in for dynamicanimation's AnimationHandler (placeholder name).
package unnamed;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

/**
 * Drives the running spring animations of one thread from Choreographer frames: frameRunnable
 * steps them once per frame. A finished animation leaves a null entry in animations and sets
 * listDirty; delayedStartTimes holds the start time of each animation that waits; durationScale is
 * the system animator duration scale.
 */
public final class FrameAnimationHandler {
    public final FrameCallbackProvider provider = new FrameCallbackProvider(this);
    public final ArrayList<SpringMotion<?>> animations = new ArrayList<>();
    public final SimpleArrayMap<Object, Object> delayedStartTimes = new SimpleArrayMap<>();
    public final DurationScaleListenerHolder durationScaleHolder = new DurationScaleListenerHolder();
    public final ChoreographerHolder choreographerHolder = new ChoreographerHolder();
    public final TaskRunner frameRunnable = new TaskRunner(5, this);
    public boolean listDirty;
    public float durationScale = 1.0F;
}
