// Stands in for React Native's com.facebook.react.bridge.JavaOnlyArray (a WritableArray held in Java).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> backingList = new ArrayList<>();

    @Override
    public void pushInt(int value) {
        // This stub stores an Integer, while React Native's JavaOnlyArray stores the int as a
        // Double, so its toArrayList gives Double there.
        backingList.add(value);
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object item : backingList) {
            result.add(plain(item));
        }
        return result;
    }

    static Object plain(Object value) {
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        return value;
    }

    @Override
    public String toString() {
        return backingList.toString();
    }

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            array.backingList.add(value);
        }
        return array;
    }
}
