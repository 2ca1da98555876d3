package com.norverio.companion.core.e2e;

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
        switch (kind) {
            case 0:
                // For kind 0, value is cast to Throwable; a null value passes the cast.
                return E2EDialer.Attempt.onStartSettled((E2EDialer.Attempt) first, (E2ESession) second, (Throwable) value);
            // Any kind other than 0 lands here, so first and second must be an E2ELink and its
            // Live, and value an Integer.
            default:
                return E2ELink.onSessionClosed((E2ELink) first, (E2ELink.Live) second, (Integer) value);
        }
    }
}
