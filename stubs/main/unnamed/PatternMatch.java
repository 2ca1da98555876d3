// Stand-in for kotlin.text.MatchResult as expo-modules-core's colour parser reads it (placeholder name).
package unnamed;

import java.util.regex.MatchResult;

public final class PatternMatch {
    private final MatchResult result;

    PatternMatch(MatchResult result) {
        this.result = result;
    }

    public GroupValues groupValues() {
        return new GroupValues(result);
    }
}
