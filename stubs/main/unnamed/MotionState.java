// Stand-in for dynamicanimation's DynamicAnimation.MassState (placeholder name).
package unnamed;

/**
 * The value and velocity of an animated mass after a step.
 */
public final class MotionState {
    public float value;
    public float velocity;

    public MotionState(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }
}
