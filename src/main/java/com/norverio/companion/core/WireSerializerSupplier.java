package com.norverio.companion.core;

import kotlin.jvm.functions.Function0;

/** Supplies the serializer of {@link CompanionEndpointSerializer.Wire}. */
public final class WireSerializerSupplier implements Function0 {

    /**
     * Returns the serializer of Wire's kind, CompanionEndpointKind's; this class holds no state.
     */
    @Override
    public Object invoke() {
        return CompanionEndpointKind.Companion.serializer();
    }
}
