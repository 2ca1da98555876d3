// Stand-in for Guava's ImmutableList of command codes as media3-session holds it (placeholder name).
package unnamed;

import com.google.common.collect.ImmutableList;

import java.util.AbstractList;

/**
 * An immutable list of command codes.
 */
public final class CommandSet extends AbstractList<Integer> {
    private final ImmutableList<Integer> codes;

    CommandSet(ImmutableList<Integer> codes) {
        this.codes = codes;
    }

    @Override
    public Integer get(int index) {
        return codes.get(index);
    }

    @Override
    public int size() {
        return codes.size();
    }
}
