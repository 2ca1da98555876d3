// Stand-in for media3's CueGroup (placeholder name).
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The text cues showing now; EMPTY has none.
 */
public final class CueList {
    public static final CueList EMPTY = new CueList(Collections.emptyList());

    public final List<CharSequence> cues;

    public CueList(List<CharSequence> cues) {
        this.cues = cues;
    }
}
