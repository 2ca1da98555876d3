// Stand-in for the v2 Expo records' RecordCodec.
package io.github.expo.modules.v2.records;

import java.util.Map;

/** Converts a record to and from the JavaScript object of its fields. */
public interface RecordCodec<T extends Record> {
    Map<String, Object> encode(T record);

    /** Throws IllegalArgumentException for a missing required field or an unknown enum value. */
    T decode(Map<String, ?> fields);
}
