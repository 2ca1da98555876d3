// Stand-in for expo-modules-core's record built from a JavaScript object (placeholder name).
package unnamed;

import java.util.HashMap;

/**
 * The fields of a JavaScript object, by name.
 */
public final class MapRecord {
    public final HashMap<String, Object> fields;

    public MapRecord(HashMap<String, Object> fields) {
        this.fields = fields;
    }
}
