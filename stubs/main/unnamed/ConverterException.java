// Stand-in for expo-modules-core's conversion exceptions as R8 merged them (placeholder name).
package unnamed;

/**
 * A value that cannot be converted. Code 25 is a null value where one is required.
 */
public final class ConverterException extends Exception {
    public static final int NULL_VALUE = 25;

    public final int code;

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public ConverterException(int code) {
        super(code == NULL_VALUE ? "Cannot convert a null value to a non-null type" : "Conversion failed with code " + code);
        this.code = code;
    }
}
