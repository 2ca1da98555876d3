// Stand-in for the generated v2 Expo record codec of expo-sqlite's RunResult.
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.RecordCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RunResult$RecordCodec$ExpoModulesV2 implements RecordCodec<RunResult> {
    @Override
    public Map<String, Object> encode(RunResult record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("lastInsertRowId", record.lastInsertRowId);
        fields.put("changes", record.changes);
        fields.put("firstRowValues", record.firstRowValues);
        return fields;
    }

    @Override
    public RunResult decode(Map<String, ?> fields) {
        if (!(fields.get("lastInsertRowId") instanceof Number) || !(fields.get("changes") instanceof Number)) {
            throw new IllegalArgumentException("RunResult: lastInsertRowId and changes are required in " + fields);
        }
        return new RunResult(((Number) fields.get("changes")).intValue(), ((Number) fields.get("lastInsertRowId")).longValue(),
                (List) fields.get("firstRowValues"));
    }
}
