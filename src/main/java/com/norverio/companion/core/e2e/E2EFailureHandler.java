/*
 * Adapts a one-argument callback to one of two targets by casting the stored objects according to
 * kind and passing the argument through, and it always returns Unit.
 */
package com.norverio.companion.core.e2e;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback that dispatches to a dialer or link handler, selected by {@code kind}.
 */
public final class E2EFailureHandler implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public E2EFailureHandler(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object value) {
        // Kind 0 expects first to be an E2EDialer.Attempt, second an E2ESession and the argument a
        // Throwable. Any other kind expects an E2ELink, an E2ELink.Live and an Integer, otherwise
        // a cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((E2EDialer.Attempt) first).onStartSettled((E2ESession) second, (Throwable) value);
                return Unit.INSTANCE;
            default:
                ((E2ELink) first).ended((E2ELink.Live) second, (Integer) value);
                return Unit.INSTANCE;
        }
    }
}
