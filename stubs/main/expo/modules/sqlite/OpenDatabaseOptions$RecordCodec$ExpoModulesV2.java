// Stand-in for the generated v2 Expo record codec of expo-sqlite's OpenDatabaseOptions.
package expo.modules.sqlite;

import io.github.expo.modules.v2.records.RecordCodec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Missing fields take expo-sqlite's defaults: no change listener, a shared connection, and unused
 * statements finalized before closing.
 */
public final class OpenDatabaseOptions$RecordCodec$ExpoModulesV2 implements RecordCodec<OpenDatabaseOptions> {
    @Override
    public Map<String, Object> encode(OpenDatabaseOptions record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("enableChangeListener", record.enableChangeListener);
        fields.put("useNewConnection", record.useNewConnection);
        fields.put("finalizeUnusedStatementsBeforeClosing", record.finalizeUnusedStatementsBeforeClosing);
        return fields;
    }

    @Override
    public OpenDatabaseOptions decode(Map<String, ?> fields) {
        return new OpenDatabaseOptions(flag(fields, "enableChangeListener", false), flag(fields, "useNewConnection", false),
                flag(fields, "finalizeUnusedStatementsBeforeClosing", true));
    }

    private static boolean flag(Map<String, ?> fields, String name, boolean defaultValue) {
        Object value = fields.get(name);
        return value == null ? defaultValue : (Boolean) value;
    }
}
