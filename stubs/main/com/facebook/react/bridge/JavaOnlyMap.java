// Stands in for React Native's com.facebook.react.bridge.JavaOnlyMap (a WritableMap held in Java).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> backingMap = new HashMap<>();

    @Override
    public void putDouble(String key, double value) {
        backingMap.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        backingMap.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : backingMap.entrySet()) {
            result.put(entry.getKey(), JavaOnlyArray.plain(entry.getValue()));
        }
        return result;
    }

    @Override
    public String toString() {
        return backingMap.toString();
    }

    /** A map of alternating keys and values. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // With an odd count, this stub fails with ArrayIndexOutOfBoundsException on the last key;
        // React Native's JavaOnlyMap checks first and throws IllegalArgumentException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.backingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
