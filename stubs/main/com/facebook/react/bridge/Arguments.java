// Stands in for React Native's com.facebook.react.bridge.Arguments (factory of bridge maps and arrays).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
