// Stand-in for R8-merged Choreographer frame callback lambdas, selected by kind (placeholder name).
package unnamed;

import android.view.Choreographer;

/**
 * A frame callback chosen by kind: 0 runs its runnable on the frame.
 */
public final class FrameCallbackTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameCallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        switch (this.kind) {
            case 0:
                ((Runnable) this.target).run();
                return;
            default:
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
    }
}
