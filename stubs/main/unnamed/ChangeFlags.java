// Stand-in for Compose runtime's updateChangedFlags (placeholder name).
package unnamed;

public final class ChangeFlags {
    private static final int LOW_BITS = 0x12492492;
    private static final int HIGH_BITS = LOW_BITS << 1;
    private static final int OTHER_BITS = ~(LOW_BITS | HIGH_BITS);

    private ChangeFlags() {
    }

    /**
     * Turns each parameter's "different" state into "same" and keeps "same" and "static", as a
     * restarted scope passes the values it captured. Bits outside the parameter states stay.
     */
    public static int update(int flags) {
        int low = flags & LOW_BITS;
        int high = flags & HIGH_BITS;
        return (flags & OTHER_BITS) | (high >> 1) | low | ((low << 1) & high);
    }
}
