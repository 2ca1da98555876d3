// Stand-in for androidx.core's OnReceiveContentListener (placeholder name).
package unnamed;

import android.view.View;

/**
 * Receives content inserted into a view and returns what it did not consume, or null.
 */
public interface ku7 {
    g22 onReceiveContent(View view, g22 payload);
}
