// Stand-in for androidx.core's ContentInfoCompat.BuilderCompatImpl (placeholder name), handing on to the served ContentInfoCompat.Builder.
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.ContentInfoCompat;

/**
 * Builds a payload from its fields: clip {@link #y}, source {@link #X}, flags {@link #Y}, link
 * {@link #Z} and extras {@link #n0}.
 */
public final class d22 implements c22 {
    public ClipData y;
    public int X;
    public int Y;
    public Uri Z;
    public Bundle n0;

    @Override
    public void l(ClipData clip) {
        y = clip;
    }

    @Override
    public g22 build() {
        return new g22(new ContentInfoCompat.Builder(y, X).setFlags(Y).setLinkUri(Z).setExtras(n0).build());
    }
}
