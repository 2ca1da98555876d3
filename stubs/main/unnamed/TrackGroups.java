// Stand-in for media3's Tracks (placeholder name).
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The tracks a player offers; EMPTY has none.
 */
public final class TrackGroups {
    public static final TrackGroups EMPTY = new TrackGroups(Collections.emptyList());

    public final List<Object> groups;

    public TrackGroups(List<Object> groups) {
        this.groups = groups;
    }
}
