// Stand-in for R8-merged Kotlin suspend lambdas, selected by kind (placeholder name).
package unnamed;

import java.io.IOException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * A coroutine body chosen by kind: 14 streams a FileStreamer's file into its pipe. The body blocks,
 * so it runs on an IO dispatcher.
 */
public final class SwitchSuspendLambda implements Function2<Object, Continuation<? super Unit>, Object> {
    public final Object target;
    public final Continuation<? super Unit> completion;
    public final int kind;

    public SwitchSuspendLambda(Object target, Continuation<? super Unit> completion, int kind) {
        this.target = target;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super Unit> continuation) {
        switch (this.kind) {
            case 14:
                try {
                    ((FileStreamer) this.target).stream();
                } catch (IOException e) {
                    SpeechService.log("Audio file streaming stopped: " + e.getMessage());
                }
                return Unit.INSTANCE;
            default:
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
    }
}
