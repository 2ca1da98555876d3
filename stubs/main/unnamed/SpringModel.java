// Stand-in for dynamicanimation's SpringForce (placeholder name).
package unnamed;

/**
 * A damped spring of unit mass pulling towards finalPosition. updateValues moves a mass with the
 * given value and velocity along the spring's exact solution for deltaTime milliseconds; the
 * thresholds say when the motion counts as settled.
 */
public final class SpringModel {
    public double finalPosition;
    public final double stiffness;
    public final double dampingRatio;
    public final double valueThreshold;
    public final double velocityThreshold;

    public SpringModel(double finalPosition, double stiffness, double dampingRatio, double valueThreshold, double velocityThreshold) {
        this.finalPosition = finalPosition;
        this.stiffness = stiffness;
        this.dampingRatio = dampingRatio;
        this.valueThreshold = valueThreshold;
        this.velocityThreshold = velocityThreshold;
    }

    public MotionState updateValues(float value, float velocity, long deltaTime) {
        double t = deltaTime / 1000.0;
        double x0 = value - this.finalPosition;
        double omega = Math.sqrt(this.stiffness);
        double zeta = this.dampingRatio;
        double x;
        double v;
        if (zeta > 1.0) {
            // Overdamped: two decaying exponentials.
            double root = omega * Math.sqrt(zeta * zeta - 1.0);
            double r1 = -zeta * omega + root;
            double r2 = -zeta * omega - root;
            double b = (velocity - r1 * x0) / (r2 - r1);
            double a = x0 - b;
            x = a * Math.exp(r1 * t) + b * Math.exp(r2 * t);
            v = a * r1 * Math.exp(r1 * t) + b * r2 * Math.exp(r2 * t);
        } else if (zeta == 1.0) {
            // Critically damped.
            double c = velocity + omega * x0;
            double decay = Math.exp(-omega * t);
            x = (x0 + c * t) * decay;
            v = c * decay - omega * x;
        } else {
            // Underdamped: a decaying oscillation.
            double damped = omega * Math.sqrt(1.0 - zeta * zeta);
            double c = (velocity + zeta * omega * x0) / damped;
            double decay = Math.exp(-zeta * omega * t);
            double cos = Math.cos(damped * t);
            double sin = Math.sin(damped * t);
            x = decay * (x0 * cos + c * sin);
            v = -zeta * omega * x + decay * damped * (c * cos - x0 * sin);
        }
        return new MotionState((float) (x + this.finalPosition), (float) v);
    }
}
