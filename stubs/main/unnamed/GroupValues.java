// Stand-in for kotlin.text.MatchResult.groupValues (placeholder name).
package unnamed;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/**
 * The whole match at index 0, then each group; a group that took no part in the match is "".
 */
public final class GroupValues extends AbstractList<String> {
    private final MatchResult result;

    GroupValues(MatchResult result) {
        this.result = result;
    }

    @Override
    public String get(int index) {
        String group = result.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return result.groupCount() + 1;
    }
}
