// Stand-in for androidx.core's ViewCompat receive-content setter (placeholder name), handing on to the served ViewCompat.
package unnamed;

import android.view.View;
import androidx.core.view.ViewCompat;

public final class q4c {
    private q4c() {}

    /**
     * Sets {@code listener} to receive content of {@code mimeTypes} inserted into {@code view}
     * (paste, keyboard, drag and drop); null for both removes it.
     */
    public static void r(View view, String[] mimeTypes, ku7 listener) {
        ViewCompat.setOnReceiveContentListener(view, mimeTypes, listener == null ? null : (target, payload) -> {
            g22 rest = listener.onReceiveContent(target, new g22(payload));
            return rest == null ? null : rest.a.content;
        });
    }
}
