/*
 * A ConstraintResult carrying an int reason code. Two instances are equal, hash alike and print
 * alike exactly when their reason codes match, e.g. ConstraintsNotMet(reason=3).
 */
package unnamed;

public final class ConstraintsNotMet extends ConstraintResult {
    public final int reason;

    public ConstraintsNotMet(int reason) {
        this.reason = reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ConstraintsNotMet) {
            return this.reason == ((ConstraintsNotMet) obj).reason;
        }
        return false;
    }

    public final int hashCode() {
        return Integer.hashCode(this.reason);
    }

    public final String toString() {
        return "ConstraintsNotMet(reason=" + this.reason + ')';
    }
}
