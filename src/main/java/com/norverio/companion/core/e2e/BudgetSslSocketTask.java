/*
 * Wraps a BudgetSslSocket call as a no-argument callback. Kind 0 closes the inner socket and
 * yields Unit, while any other kind returns whatever createInputStream produces.
 */
package com.norverio.companion.core.e2e;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of two {@link BudgetSslSocket} callbacks, selected by {@code kind}.
 */
public final class BudgetSslSocketTask implements Function0 {
    public final int kind;
    public final BudgetSslSocket socket;

    public BudgetSslSocketTask(BudgetSslSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public Object invoke() {
        // Kinds 1, 2 or even -1 all take the default branch, so only 0 selects closing.
        switch (kind) {
            case 0:
                socket.closeInner();
                return Unit.INSTANCE;
            default:
                return socket.createInputStream();
        }
    }
}
