// Stand-in for R8-merged Kotlin no-argument lambdas, selected by kind (placeholder name).
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A no-argument task chosen by kind: 11 runs an AudioRecorder's read loop.
 */
public final class SwitchLambda implements Function0<Unit> {
    public final int kind;
    public final Object target;

    public SwitchLambda(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Unit invoke() {
        switch (this.kind) {
            case 11:
                ((AudioRecorder) this.target).pipeAudio();
                return Unit.INSTANCE;
            default:
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
    }
}
