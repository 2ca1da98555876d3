// Stand-in for kotlin.NoWhenBranchMatchedException as R8 left its throw site (placeholder name).
package unnamed;

import kotlin.NoWhenBranchMatchedException;

/**
 * Thrown when a when over a sealed type meets a value none of its branches covers; branch numbers
 * the when in its function.
 */
public final class IllegalBranchException extends NoWhenBranchMatchedException {
    public IllegalBranchException(int branch) {
        super("No branch of when " + branch + " matched");
    }
}
