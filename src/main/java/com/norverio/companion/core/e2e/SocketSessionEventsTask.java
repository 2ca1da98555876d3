package com.norverio.companion.core.e2e;

import kotlinx.coroutines.CompletableDeferred;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of several socket or session callbacks, selected by {@code kind}.
 */
public final class SocketSessionEventsTask implements Function0 {
    public final int kind;
    public final Object target;

    /**
     * The runtime type of target must match kind.
     */
    public SocketSessionEventsTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return ((BudgetSocket) target).openInputStream();
            case 1:
                ((BudgetSocket) target).closeInner();
                return Unit.INSTANCE;
            // Every kind other than 0 and 1 lands here, so target must then be a CompletableDeferred
            // or the cast throws ClassCastException.
            default:
                return ((CompletableDeferred) target).complete(Unit.INSTANCE);
        }
    }
}
