// Stand-in for media3's AudioAttributes (placeholder name).
package unnamed;

import android.media.AudioAttributes;

/**
 * How a player's audio is used; DEFAULT is media of unknown content.
 */
public final class AudioAttrs {
    public static final AudioAttrs DEFAULT = new AudioAttrs(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_UNKNOWN);

    public final int usage;
    public final int contentType;

    public AudioAttrs(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }
}
