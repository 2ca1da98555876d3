// Stand-in for R8-merged media3 listener event lambdas, selected by kind (placeholder name).
package unnamed;

/**
 * A listener call chosen by kind: 19 tells the listener the player was released.
 */
public final class EventInvoker {
    public final int kind;

    public EventInvoker(int kind) {
        this.kind = kind;
    }

    public void invoke(PlaybackEventCollector.Listener listener, Object eventTime, int eventFlag) {
        switch (this.kind) {
            case 19:
                listener.onPlayerReleased(eventTime, eventFlag);
                return;
            default:
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
    }
}
