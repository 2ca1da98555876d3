// Stand-in for CameraX's Observable.Observer (placeholder name).
package unnamed;

/**
 * Told of each value a ChangePublisher publishes.
 */
public interface ChangeObserver {
    void onChange(Object value);
}
