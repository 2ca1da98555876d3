// Stand-in for Compose's ContentCaptureEvent (placeholder name).
package unnamed;

/**
 * A content capture event of one semantics node, waiting to be sent.
 */
public final class ContentCaptureEvent {
    public final int id;
    public final long timestamp;
    public final ContentCaptureEventType type;
    public final Object structure;

    public ContentCaptureEvent(int id, long timestamp, ContentCaptureEventType type, Object structure) {
        this.id = id;
        this.timestamp = timestamp;
        this.type = type;
        this.structure = structure;
    }
}
