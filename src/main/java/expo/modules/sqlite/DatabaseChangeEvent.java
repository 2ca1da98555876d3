/*
 * Describes one change to a database row as an immutable record: which database and file, which
 * table, the row id and the change type. Equality compares all five fields, and the hash folds the
 * same fields in the same order, starting from databaseName.
 */
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.Record;
import io.github.expo.modules.v2.records.RecordCodec;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ChangeType;
import unnamed.LongHashing;
import unnamed.StringHashing;

public final class DatabaseChangeEvent implements Record {
    private static final RecordCodec<DatabaseChangeEvent> recordCodec$ExpoModulesV2 = new DatabaseChangeEvent$RecordCodec$ExpoModulesV2();

    public final String databaseName;
    public final String databaseFilePath;
    public final String tableName;
    public final long rowId;
    public final ChangeType typeId;

    public DatabaseChangeEvent(String databaseName, String databaseFilePath, String tableName, long rowId, ChangeType typeId) {
        this.databaseName = databaseName;
        this.databaseFilePath = databaseFilePath;
        this.tableName = tableName;
        this.rowId = rowId;
        this.typeId = typeId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DatabaseChangeEvent)) return false;
        DatabaseChangeEvent rhs = (DatabaseChangeEvent) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the string
        // fields compare by content.
        if (!Intrinsics.areEqual(this.databaseName, rhs.databaseName)) return false;
        if (!Intrinsics.areEqual(this.databaseFilePath, rhs.databaseFilePath)) return false;
        if (!Intrinsics.areEqual(this.tableName, rhs.tableName)) return false;
        if (this.rowId != rhs.rowId) return false;
        // typeId is compared with == rather than through Intrinsics.areEqual.
        if (this.typeId != rhs.typeId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // databaseName and typeId are hashed with direct hashCode calls, so a null in either
        // throws NullPointerException here, even though equals tolerates a null name.
        int result = databaseName.hashCode() * 31;
        result = StringHashing.mixString(result, 31, databaseFilePath);
        result = StringHashing.mixString(result, 31, tableName);
        // Each mix step takes the running result, the multiplier 31 and the next field, so
        // reordering these lines changes every hash value.
        result = LongHashing.mixLong(result, 31, rowId);
        return typeId.hashCode() + result;
    }

    @Override
    public String toString() {
        return "DatabaseChangeEvent(databaseName=" + this.databaseName + ", databaseFilePath=" + this.databaseFilePath + ", tableName=" + this.tableName + ", rowId=" + this.rowId + ", typeId=" + this.typeId + ")";
    }
}
