package com.norverio.companion.core.e2e;

import kotlin.jvm.functions.Function1;

import unnamed.NoArgFunction;

/**
 * Runs one of several link or session callbacks, selected by {@code kind}.
 */
public final class E2ELinkTask implements NoArgFunction {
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
        // Kinds 0 and 1 expect an E2ELink and its Live; any other kind expects a Function1 in
        // first and an E2EStream in second.
        switch (kind) {
            case 0:
                return E2ELink.onReplaceNeeded((E2ELink) first, (E2ELink.Live) second);
            case 1:
                return E2ELink.onRemoved((E2ELink) first, (E2ELink.Live) second);
            default:
                return E2ESession.Events.notifyOpened((Function1) first, (E2EStream) second);
        }
    }
}
