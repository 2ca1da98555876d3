// Stand-in for androidx.core's ContentInfoCompat.BuilderCompat (placeholder name).
package unnamed;

import android.content.ClipData;

/**
 * Builds a payload from another with a new clip.
 */
public interface c22 {
    /** Sets the clip. */
    void l(ClipData clip);

    g22 build();
}
