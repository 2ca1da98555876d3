// Stand-in for expo-modules-core's UnexpectedException.
package expo.modules.kotlin.exception;

/**
 * This stub extends plain Exception, unlike expo-modules-core, where UnexpectedException is a
 * CodedException.
 */
public class UnexpectedException extends Exception {
    public UnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
