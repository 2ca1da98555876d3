// Stand-in for expo-modules-core's TypeConverter with its dynamic-aware path (placeholder name).
package unnamed;

import com.facebook.react.bridge.Dynamic;

import expo.modules.kotlin.jni.ExpectedType;

/**
 * Converts values coming from JavaScript, either already unwrapped or as a Dynamic, to one native type.
 */
public abstract class ValueConverter {
    /** Whether values pass through unchanged, so the conversion can be skipped. */
    public boolean isTrivial() {
        return true;
    }

    public abstract Object convert(Object value, ConverterContext context, boolean forceConversion) throws Exception;

    public abstract ExpectedType getExpectedType();

    public abstract Object convertDynamic(Dynamic value, ConverterContext context, boolean isOptional) throws Exception;
}
