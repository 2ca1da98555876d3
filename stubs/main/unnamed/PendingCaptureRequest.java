// Stand-in for CameraX's ProcessingRequest (placeholder name).
package unnamed;

/**
 * A still-capture request waiting for its capture; callback hears when the capture starts.
 */
public final class PendingCaptureRequest {
    public final int requestId;
    public final Callback callback;

    public PendingCaptureRequest(int requestId, Callback callback) {
        this.requestId = requestId;
        this.callback = callback;
    }

    /**
     * CameraX's TakePictureCallback as the request notifies it.
     */
    public interface Callback {
        void notifyStarted();
    }
}
