package com.norverio.companion.core;

import unnamed.NoArgFunction;

/** Supplies the serializer of {@link CompanionEndpointSerializer.Wire}. */
public final class WireSerializerSupplier implements NoArgFunction {

    /**
     * Returns whatever Wire.kindSerializer() yields; this class holds no state.
     */
    @Override
    public Object invoke() {
        return CompanionEndpointSerializer.Wire.kindSerializer();
    }
}
