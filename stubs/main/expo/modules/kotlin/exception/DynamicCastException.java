// Stand-in for expo-modules-core's DynamicCastException.
package expo.modules.kotlin.exception;

import kotlin.reflect.KClass;

/**
 * A JavaScript value that could not be read as the expected type.
 */
public class DynamicCastException extends Exception {
    public DynamicCastException(KClass<?> type) {
        super("Could not cast the value to '" + type.getQualifiedName() + "'");
    }
}
