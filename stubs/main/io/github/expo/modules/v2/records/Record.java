// Stand-in for the v2 Expo records' Record marker.
package io.github.expo.modules.v2.records;

/** A class whose instances cross to JavaScript as objects, through its RecordCodec. */
public interface Record {
}
