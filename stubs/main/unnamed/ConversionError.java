// Stand-in for expo-modules-core's conversion error (placeholder name).
package unnamed;

public final class ConversionError extends Exception {
    public ConversionError(String message, Throwable cause) {
        super(message, cause);
    }
}
