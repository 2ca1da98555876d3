// Stand-in for the generated v2 Expo record codec of expo-sqlite's DatabaseChangeEvent.
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.RecordCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ChangeType;

public final class DatabaseChangeEvent$RecordCodec$ExpoModulesV2 implements RecordCodec<DatabaseChangeEvent> {
    @Override
    public Map<String, Object> encode(DatabaseChangeEvent record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("databaseName", record.databaseName);
        fields.put("databaseFilePath", record.databaseFilePath);
        fields.put("tableName", record.tableName);
        fields.put("rowId", record.rowId);
        fields.put("typeId", record.typeId.value);
        return fields;
    }

    @Override
    public DatabaseChangeEvent decode(Map<String, ?> fields) {
        ChangeType type = null;
        for (ChangeType candidate : ChangeType.values()) {
            if (candidate.value.equals(fields.get("typeId"))) {
                type = candidate;
            }
        }
        if (type == null || !(fields.get("rowId") instanceof Number)) {
            throw new IllegalArgumentException("DatabaseChangeEvent: bad typeId or rowId in " + fields);
        }
        return new DatabaseChangeEvent((String) fields.get("databaseName"), (String) fields.get("databaseFilePath"),
                (String) fields.get("tableName"), ((Number) fields.get("rowId")).longValue(), type);
    }
}
