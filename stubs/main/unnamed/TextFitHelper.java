// Stand-in for a library's text-fitting helper for a TextView (placeholder name).
package unnamed;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Fits view's text to its box: maxLines follows the height available, and the text size moves to
 * targetTextSize (pixels) unless sizeLocked.
 */
public class TextFitHelper {
    public final TextView view;
    public int maxLines;
    public boolean sizeLocked;
    public float currentTextSize;
    public float targetTextSize;

    public TextFitHelper(TextView view) {
        this.view = view;
        this.maxLines = view.getMaxLines();
        this.currentTextSize = view.getTextSize();
        this.targetTextSize = this.currentTextSize;
    }

    /** How many whole lines fit in textView's height inside its padding, at least one. */
    public int computeMaxLines(TextView textView) {
        int available = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
        return Math.max(1, available / textView.getLineHeight());
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        view.setMaxLines(maxLines);
    }

    /** Sets textView's size to targetTextSize; with shrinkOnly a larger target is not applied. */
    public void fitText(TextView textView, boolean shrinkOnly) {
        if (shrinkOnly && targetTextSize > currentTextSize) {
            return;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        currentTextSize = targetTextSize;
    }
}
