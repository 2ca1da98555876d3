// Stand-in for androidx.core's ViewCompat.setOnReceiveContentListener, whose class needs androidx.core's R (placeholder name): the platform's listener from Android 12, the served ViewCompat before.
package unnamed;

import android.os.Build;
import android.view.View;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;

public final class ReceiveContentCompat {
    private ReceiveContentCompat() {}

    /**
     * Sets {@code listener} to receive content of {@code mimeTypes} inserted into {@code view}
     * (paste, keyboard, drag and drop); null for both removes it.
     */
    public static void setOnReceiveContentListener(View view, String[] mimeTypes, OnReceiveContentListener listener) {
        if (Build.VERSION.SDK_INT < 31) {
            ViewCompat.setOnReceiveContentListener(view, mimeTypes, listener);
            return;
        }
        view.setOnReceiveContentListener(mimeTypes, listener == null ? null : (target, payload) -> {
            ContentInfoCompat rest = listener.onReceiveContent(target, ContentInfoCompat.toContentInfoCompat(payload));
            return rest == null ? null : rest.toContentInfo();
        });
    }
}
