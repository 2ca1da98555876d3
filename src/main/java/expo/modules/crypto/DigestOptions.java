/*
 * Holds a digest encoding as an immutable record with value equality, a hash and a readable text
 * form; its codec instance is built once when the class is initialized.
 */
package expo.modules.crypto;

import io.github.expo.modules.v2.records.Record;
import io.github.expo.modules.v2.records.RecordCodec;

import unnamed.DigestEncoding;

public final class DigestOptions implements Record {
    private static final RecordCodec<DigestOptions> recordCodec$ExpoModulesV2 = new DigestOptions$RecordCodec$ExpoModulesV2();

    public final DigestEncoding encoding;

    public DigestOptions(DigestEncoding encoding) {
        this.encoding = encoding;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DigestOptions)) return false;
        DigestOptions rhs = (DigestOptions) other;
        // Encodings are compared by reference, so two options are equal only when they hold the
        // very same encoding object.
        return (this.encoding == rhs.encoding);
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when encoding is null, although equals accepts two null
        // encodings as equal.
        return encoding.hashCode();
    }

    @Override
    public String toString() {
        return "DigestOptions(encoding=" + this.encoding + ")";
    }
}
