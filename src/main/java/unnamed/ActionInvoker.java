/*
 * Adapts a function reference bound to a receiver into a one-argument callback. The mode set at
 * construction picks the path. Mode 0 hands an ActionItem to the receiver's handle. Every other
 * mode unwraps an IntBox and passes its int to accept.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActionInvoker extends ReceiverFunction implements Function1 {
    public final int mode;

    public ActionInvoker(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
        this.mode = mode;
        super(arity, flags, owner, receiver, name, signature);
    }

    @Override
    public final Object invoke(Object obj) {
        // Both branches cast the argument and the receiver without checking, so a mismatched mode
        // throws ClassCastException.
        switch (this.mode) {
            case 0:
                ActionItem item = (ActionItem) obj;
                ((ActionTarget) this.receiver).handle(item);
                return Unit.INSTANCE;
            default:
                int value = ((IntBox) obj).value;
                ((ValueSink) this.receiver).accept(value);
                return Unit.INSTANCE;
        }
    }
}
