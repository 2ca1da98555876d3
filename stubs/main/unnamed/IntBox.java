// Stand-in for the boxed int argument of a library's bound value reference (placeholder name).
package unnamed;

/**
 * Carries one int to a ValueSink.
 */
public final class IntBox {
    public final int value;

    public IntBox(int value) {
        this.value = value;
    }
}
