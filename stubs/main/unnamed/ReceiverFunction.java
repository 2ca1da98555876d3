// Stand-in for kotlin.jvm.internal.FunctionReferenceImpl as R8 merged it, taking its arguments in the merged order.
package unnamed;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound function reference: the receiver, owner, name and signature go to the Kotlin runtime's
 * FunctionReferenceImpl, which keeps the receiver in {@code receiver}.
 */
public abstract class ReceiverFunction extends FunctionReferenceImpl {
    public ReceiverFunction(int arity, int flags, Class owner, Object receiver, String name, String signature) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
