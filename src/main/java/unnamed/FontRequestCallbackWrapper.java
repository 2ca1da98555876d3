/*
 * Bridges a font fetch back to a TextViewHolder. On success it applies the holder's textStyle to
 * the fetched typeface, stores the result, marks loading done and passes it on; on failure it only
 * marks loading done and passes on the reason.
 */
package unnamed;

import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;

public final class FontRequestCallbackWrapper extends ResourcesCompat.FontCallback {
    public final ResultCallback callback;
    public final TextViewHolder textView;

    public FontRequestCallbackWrapper(TextViewHolder textViewHolder, ResultCallback resultCallback) {
        this.textView = textViewHolder;
        this.callback = resultCallback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        // fontLoadDone is set before the callback runs, so the callback already sees the holder as
        // finished.
        this.textView.fontLoadDone = true;
        this.callback.onFailure(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        Typeface styledTypeface = Typeface.create(typeface, this.textView.textStyle);
        this.textView.typeface = styledTypeface;
        this.textView.fontLoadDone = true;
        this.callback.onSuccess(styledTypeface, false);
    }
}
