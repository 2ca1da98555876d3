// Stand-in for dynamicanimation's AnimationHandler.AnimationCallbackDispatcher (placeholder name).
package unnamed;

/**
 * Dispatches each frame to the handler it belongs to.
 */
public final class FrameCallbackProvider {
    public final FrameAnimationHandler handler;

    public FrameCallbackProvider(FrameAnimationHandler handler) {
        this.handler = handler;
    }
}
