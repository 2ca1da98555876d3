// Stands in for React Native's com.facebook.react.bridge.WritableMap (a map sent to JavaScript).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putDouble(String key, double value);

    void putArray(String key, ReadableArray value);
}
