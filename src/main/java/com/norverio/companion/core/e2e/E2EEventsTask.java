/*
 * Defers a call of E2ESession.Events.runListeners on a stored listener list until invoke, then
 * yields Unit.
 */
package com.norverio.companion.core.e2e;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of two listener lists of {@link E2ESession.Events}, selected by {@code kind}.
 */
public final class E2EEventsTask implements Function0 {
    public final int kind;
    public final List list;
    public final E2ESession.Events events;

    public E2EEventsTask(List list, E2ESession.Events events, int kind) {
        this.kind = kind;
        this.list = list;
        this.events = events;
    }

    @Override
    public Object invoke() {
        // Both branches make the same call with the same list, so the outcome does not depend on
        // kind; which listeners run depends only on the list passed to the constructor.
        switch (kind) {
            case 0:
                events.runListeners(list);
                return Unit.INSTANCE;
            default:
                events.runListeners(list);
                return Unit.INSTANCE;
        }
    }
}
