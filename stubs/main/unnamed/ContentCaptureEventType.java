// Stand-in for Compose's ContentCaptureEventType (placeholder name).
package unnamed;

public enum ContentCaptureEventType {
    VIEW_DISAPPEAR
}
