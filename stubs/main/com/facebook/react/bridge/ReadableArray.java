// Stands in for React Native's com.facebook.react.bridge.ReadableArray (an array read from JavaScript).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    /** The items as plain Java values, nested arrays and maps converted as well. */
    ArrayList<Object> toArrayList();
}
