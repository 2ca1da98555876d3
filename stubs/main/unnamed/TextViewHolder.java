// Stand-in for AppCompat's text-view helper state that a font request fills in (placeholder name).
package unnamed;

import android.graphics.Typeface;

public class TextViewHolder {
    public boolean fontLoadDone;
    public int textStyle;
    public Typeface typeface;
}
