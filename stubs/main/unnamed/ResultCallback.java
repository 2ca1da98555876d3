// Stand-in for AppCompat's text-helper font result callback (placeholder name).
package unnamed;

import android.graphics.Typeface;

public interface ResultCallback {
    void onFailure(int reason);

    void onSuccess(Typeface typeface, boolean fromCache);
}
