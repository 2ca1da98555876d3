// Stand-in for CameraX's LiveDataObservable (placeholder name).
package unnamed;

/**
 * Publishes a value to observers. currentValue holds the latest ChangeEvent, or null before the
 * first one.
 */
public class ChangePublisher {
    public final ValueHolder currentValue = new ValueHolder(null);
}
