// Stand-in for R8-merged Kotlin suspend lambdas run to completion from a thread, selected by kind (placeholder name).
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * A coroutine body chosen by kind: 5 runs a BackgroundTaskOwner's work.
 */
public final class SuspendTask implements Function2<Object, Continuation<? super Unit>, Object> {
    public final Object target;
    public final Continuation<? super Unit> completion;
    public final int kind;

    public SuspendTask(Object target, Continuation<? super Unit> completion, int kind) {
        this.target = target;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super Unit> continuation) {
        switch (this.kind) {
            case 5:
                return ((BackgroundTaskOwner) this.target).runInBackground(continuation);
            default:
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
    }
}
