// Stands in for React Native's com.facebook.react.bridge.ReadableMap (a map read from JavaScript).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /** The entries as plain Java values, nested arrays and maps converted as well. */
    HashMap<String, Object> toHashMap();
}
