/*
 * A background-color text span that is also typed as a CustomSpan.
 */
package unnamed;

import android.text.style.BackgroundColorSpan;

public final class HighlightSpan extends BackgroundColorSpan implements CustomSpan {
    public HighlightSpan(int color) {
        super(color);
    }
}
