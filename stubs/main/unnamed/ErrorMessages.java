// Stand-in for expo-modules-core's type-mismatch error (placeholder name).
package unnamed;

import com.facebook.react.bridge.ReadableType;

public final class ErrorMessages {
    private ErrorMessages() {
    }

    /** Always throws: the message is the prefix followed by the type received. */
    public static void reportTypeMismatch(ReadableType type, String prefix) throws ConversionError {
        throw new ConversionError(prefix + type, null);
    }
}
