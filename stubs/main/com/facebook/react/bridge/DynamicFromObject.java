// Stand-in for React Native's DynamicFromObject.
package com.facebook.react.bridge;

/**
 * A Dynamic over a Java value as the bridge holds it: null, Boolean, Number, String, ReadableMap or
 * ReadableArray.
 */
public final class DynamicFromObject implements Dynamic {
    private final Object value;

    public DynamicFromObject(Object value) {
        this.value = value;
    }

    @Override
    public ReadableType getType() {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalStateException("Not a bridge value: " + value.getClass().getName());
    }

    @Override
    public boolean asBoolean() {
        // A null value fails unboxing here with NullPointerException; React Native checks the type
        // first and throws ClassCastException for any value that is not a boolean.
        return (Boolean) value;
    }

    @Override
    public double asDouble() {
        return ((Number) value).doubleValue();
    }

    @Override
    public String asString() {
        return value instanceof String ? (String) value : null;
    }

    @Override
    public ReadableMap asMap() {
        return value instanceof ReadableMap ? (ReadableMap) value : null;
    }

    @Override
    public ReadableArray asArray() {
        return value instanceof ReadableArray ? (ReadableArray) value : null;
    }
}
