/*
 * Defers one call on a link or a stream. Kind 0 asks the E2ELink to replace the given Live, kind 1
 * reports it removed, and any other kind applies a stored one-argument function to a stream.
 */
package com.norverio.companion.core.e2e;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs one of several link or session callbacks, selected by {@code kind}.
 */
public final class E2ELinkTask implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public E2ELinkTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                ((E2ELink) first).replace((E2ELink.Live) second);
                return Unit.INSTANCE;
            case 1:
                ((E2ELink) first).removed((E2ELink.Live) second);
                return Unit.INSTANCE;
            default:
                // Only this branch returns something other than Unit: the function's own result is
                // passed back unchanged to the caller of invoke.
                return ((Function1) first).invoke((E2EStream) second);
        }
    }
}
