/*
 * Holds a change count, a last inserted row id and a list of first-row values as an immutable
 * record with field-by-field equality, a hash and a readable text form.
 */
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.Record;
import io.github.expo.modules.v2.records.RecordCodec;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import unnamed.IntHashing;

public final class RunResult implements Record {
    private static final RecordCodec<RunResult> recordCodec$ExpoModulesV2 = new RunResult$RecordCodec$ExpoModulesV2();

    public final long lastInsertRowId;
    public final int changes;
    public final List firstRowValues;

    /**
     * changes comes before lastInsertRowId in the parameter list, the reverse of the field order.
     * For example, new RunResult(1, 42L, values) sets changes to 1 and lastInsertRowId to 42.
     */
    public RunResult(int changes, long lastInsertRowId, List firstRowValues) {
        this.lastInsertRowId = lastInsertRowId;
        this.changes = changes;
        this.firstRowValues = firstRowValues;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RunResult)) return false;
        RunResult rhs = (RunResult) other;
        if (this.lastInsertRowId != rhs.lastInsertRowId) return false;
        if (this.changes != rhs.changes) return false;
        if (!Intrinsics.areEqual(this.firstRowValues, rhs.firstRowValues)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(lastInsertRowId) * 31;
        // Unlike the other mix helpers here, mixInt takes the field first and the running result
        // second, so swapping these arguments changes the hash.
        result = IntHashing.mixInt(changes, result, 31);
        // firstRowValues.hashCode() throws NullPointerException on a null list, although equals
        // treats two null lists as equal.
        return firstRowValues.hashCode() + result;
    }

    @Override
    public String toString() {
        return "RunResult(lastInsertRowId=" + this.lastInsertRowId + ", changes=" + this.changes + ", firstRowValues=" + this.firstRowValues + ")";
    }
}
