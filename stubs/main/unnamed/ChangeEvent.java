// Stand-in for CameraX LiveDataObservable's Result holding a published value (placeholder name).
package unnamed;

/**
 * One value published by a ChangePublisher.
 */
public final class ChangeEvent {
    public final Object value;

    public ChangeEvent(Object value) {
        this.value = value;
    }
}
