// Stand-in for CameraX's capture callback adapter of an image-processing request (placeholder name).
package unnamed;

/**
 * Forwards capture callbacks to the request that holder holds, if any.
 */
public final class CaptureCallbackAdapter {
    public final ValueHolder holder;

    public CaptureCallbackAdapter(ValueHolder holder) {
        this.holder = holder;
    }
}
