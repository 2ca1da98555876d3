package com.norverio.companion.core.e2e;

import unnamed.EventSink;
import unnamed.NoArgFunction;

/**
 * Runs one of several socket or session callbacks, selected by {@code kind}.
 */
public final class SocketSessionEventsTask implements NoArgFunction {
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
                return BudgetSocket.openInputStream((BudgetSocket) target);
            case 1:
                return BudgetSocket.closeInner((BudgetSocket) target);
            // Every kind other than 0 and 1 lands here, so target must then be an EventSink or the
            // cast throws ClassCastException.
            default:
                return E2ESession.Events.completePong((EventSink) target);
        }
    }
}
