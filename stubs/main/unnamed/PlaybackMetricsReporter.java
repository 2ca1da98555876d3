// Stand-in for media3's MediaMetricsListener (placeholder name).
package unnamed;

import android.content.Context;
import android.media.metrics.MediaMetricsManager;
import android.media.metrics.PlaybackSession;

/**
 * Reports one playback's metrics to the platform through its own playbackSession (API 31 and up).
 */
public class PlaybackMetricsReporter {
    public final PlaybackSession playbackSession;

    public PlaybackMetricsReporter(Context context) {
        this.playbackSession = context.getSystemService(MediaMetricsManager.class).createPlaybackSession();
    }
}
