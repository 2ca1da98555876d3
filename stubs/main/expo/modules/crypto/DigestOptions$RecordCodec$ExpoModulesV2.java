// Stand-in for the generated v2 Expo record codec of expo-crypto's DigestOptions.
package expo.modules.crypto;

import io.github.expo.modules.v2.records.RecordCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DigestEncoding;

public final class DigestOptions$RecordCodec$ExpoModulesV2 implements RecordCodec<DigestOptions> {
    @Override
    public Map<String, Object> encode(DigestOptions record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("encoding", record.encoding.value);
        return fields;
    }

    @Override
    public DigestOptions decode(Map<String, ?> fields) {
        Object value = fields.get("encoding");
        for (DigestEncoding encoding : DigestEncoding.values()) {
            if (encoding.value.equals(value)) {
                return new DigestOptions(encoding);
            }
        }
        throw new IllegalArgumentException("DigestOptions.encoding: unknown value " + value);
    }
}
