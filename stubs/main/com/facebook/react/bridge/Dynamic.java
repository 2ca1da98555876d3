// Stand-in for React Native's Dynamic.
package com.facebook.react.bridge;

/**
 * A JavaScript value of a type known only at run time.
 */
public interface Dynamic {
    ReadableType getType();

    boolean asBoolean();

    double asDouble();

    /** The string, or null when the value is not one. */
    String asString();

    /** The map, or null when the value is not one. */
    ReadableMap asMap();

    /** The array, or null when the value is not one. */
    ReadableArray asArray();
}
