// Stand-in for WorkManager's sealed ConstraintsState (placeholder name).
package unnamed;

public abstract class ConstraintResult {
}
