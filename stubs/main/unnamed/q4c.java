// Stand-in for androidx.core's ViewCompat receive-content setter (placeholder name): the platform's listener from Android 12, the served ViewCompat before.
package unnamed;

import android.os.Build;
import android.view.View;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;

public final class q4c {
    private q4c() {}

    /**
     * Sets {@code listener} to receive content of {@code mimeTypes} inserted into {@code view}
     * (paste, keyboard, drag and drop); null for both removes it.
     */
    public static void r(View view, String[] mimeTypes, ku7 listener) {
        OnReceiveContentListener compat = listener == null ? null : (target, payload) -> {
            g22 rest = listener.onReceiveContent(target, new g22(payload));
            return rest == null ? null : rest.a.content;
        };
        if (Build.VERSION.SDK_INT < 31) {
            ViewCompat.setOnReceiveContentListener(view, mimeTypes, compat);
            return;
        }
        view.setOnReceiveContentListener(mimeTypes, compat == null ? null : (target, payload) -> {
            ContentInfoCompat rest = compat.onReceiveContent(target, ContentInfoCompat.toContentInfoCompat(payload));
            return rest == null ? null : rest.toContentInfo();
        });
    }
}
