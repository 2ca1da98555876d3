// Stands in for React Native's com.facebook.react.bridge.WritableArray (an array sent to JavaScript).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushInt(int value);
}
