/*
 * Carries three flags that control how a database is opened and closed, as an immutable record
 * that is compared and hashed field by field.
 */
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.Record;
import io.github.expo.modules.v2.records.RecordCodec;

import unnamed.BooleanHashing;

public final class OpenDatabaseOptions implements Record {
    private static final RecordCodec<OpenDatabaseOptions> recordCodec$ExpoModulesV2 = new OpenDatabaseOptions$RecordCodec$ExpoModulesV2();

    public final boolean enableChangeListener;
    public final boolean useNewConnection;
    public final boolean finalizeUnusedStatementsBeforeClosing;

    /**
     * The parameter order matches the field order, so callers pass the flags positionally as
     * enableChangeListener, useNewConnection, finalizeUnusedStatementsBeforeClosing.
     */
    public OpenDatabaseOptions(boolean enableChangeListener, boolean useNewConnection, boolean finalizeUnusedStatementsBeforeClosing) {
        this.enableChangeListener = enableChangeListener;
        this.useNewConnection = useNewConnection;
        this.finalizeUnusedStatementsBeforeClosing = finalizeUnusedStatementsBeforeClosing;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OpenDatabaseOptions)) return false;
        OpenDatabaseOptions rhs = (OpenDatabaseOptions) other;
        // Fields are checked in declaration order, and the first mismatch returns false.
        if (this.enableChangeListener != rhs.enableChangeListener) return false;
        if (this.useNewConnection != rhs.useNewConnection) return false;
        if (this.finalizeUnusedStatementsBeforeClosing != rhs.finalizeUnusedStatementsBeforeClosing) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so enableChangeListener = true
        // starts the result at 1231 * 31 = 38161.
        int result = Boolean.hashCode(enableChangeListener) * 31;
        result = BooleanHashing.mixBoolean(result, 31, useNewConnection);
        // The last flag is added without a further multiply: finalizeUnusedStatementsBeforeClosing
        // = false adds 1237 to whatever the middle mix step returned.
        return Boolean.hashCode(finalizeUnusedStatementsBeforeClosing) + result;
    }

    @Override
    public String toString() {
        return "OpenDatabaseOptions(enableChangeListener=" + this.enableChangeListener + ", useNewConnection=" + this.useNewConnection + ", finalizeUnusedStatementsBeforeClosing=" + this.finalizeUnusedStatementsBeforeClosing + ")";
    }
}
