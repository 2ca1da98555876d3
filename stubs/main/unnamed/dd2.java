// Stand-in for androidx.core's ContentInfoCompat.BuilderCompat31Impl (placeholder name), handing on to the served ContentInfoCompat.Builder.
package unnamed;

import android.content.ClipData;
import androidx.core.view.ContentInfoCompat;

/**
 * Builds a payload starting from a copy of {@code payload}.
 */
public final class dd2 implements c22 {
    private final ContentInfoCompat.Builder builder;

    public dd2(g22 payload) {
        this.builder = new ContentInfoCompat.Builder(payload.a.content);
    }

    @Override
    public void l(ClipData clip) {
        builder.setClip(clip);
    }

    @Override
    public g22 build() {
        return new g22(builder.build());
    }
}
