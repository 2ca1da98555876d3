// Stand-in for Guava's ImmutableList factories as media3-session calls them (placeholder name).
package unnamed;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

public final class CommandFactory {
    private CommandFactory() {
    }

    public static CommandSet createSingleton(int code) {
        return new CommandSet(ImmutableList.of(code));
    }

    /** A set of the first count items, which must be Integers. */
    public static CommandSet createSet(int count, Object[] items) {
        List<Integer> codes = (List) Arrays.asList(items).subList(0, count);
        return new CommandSet(ImmutableList.copyOf(codes));
    }
}
