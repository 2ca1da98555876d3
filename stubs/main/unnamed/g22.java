// Stand-in for androidx.core's ContentInfoCompat (placeholder name), handing on to the served androidx.core.view.ContentInfoCompat.
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.ContentInfoCompat;
import java.util.List;

/**
 * A payload of content received by a view, read through its fields holder {@link #a}.
 */
public final class g22 {
    /** The payload's clip, source, flags, link and extras. */
    public final Compat a;

    public g22(ContentInfoCompat content) {
        this.a = new Compat(content);
    }

    /** A clip with a copy of {@code description} holding {@code items} in order. */
    public static ClipData a(ClipDescription description, List<ClipData.Item> items) {
        ClipData clip = new ClipData(new ClipDescription(description), items.get(0));
        for (int i = 1; i < items.size(); i++) {
            clip.addItem(items.get(i));
        }
        return clip;
    }

    /** The fields of a payload. */
    public static final class Compat {
        final ContentInfoCompat content;

        Compat(ContentInfoCompat content) {
            this.content = content;
        }

        /** The clip. */
        public ClipData a() {
            return content.getClip();
        }

        /** The source: clipboard, keyboard, drag and drop... */
        public int e() {
            return content.getSource();
        }

        /** The flags. */
        public int j() {
            return content.getFlags();
        }

        /** The link the content came from, if any. */
        public Uri d() {
            return content.getLinkUri();
        }

        public Bundle getExtras() {
            return content.getExtras();
        }
    }
}
