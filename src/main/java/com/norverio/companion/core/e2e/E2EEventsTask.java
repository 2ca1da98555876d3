package com.norverio.companion.core.e2e;

import java.util.List;

import unnamed.NoArgFunction;

/**
 * Runs one of two listener lists of {@link E2ESession.Events}, selected by {@code kind}.
 */
public final class E2EEventsTask implements NoArgFunction {
    public final int kind;
    public final List list;
    public final E2ESession.Events events;

    /**
     * Takes list, events, kind, while the fields declare kind first.
     */
    public E2EEventsTask(List list, E2ESession.Events events, int kind) {
        this.kind = kind;
        this.list = list;
        this.events = events;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return E2ESession.Events.runRemovedListeners(list, events);
            // Any kind other than 0 runs the go-away listeners on the same list.
            default:
                return E2ESession.Events.runGoAwayListeners(list, events);
        }
    }
}
