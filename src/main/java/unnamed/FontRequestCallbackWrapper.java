package unnamed;

import android.graphics.Typeface;

public final class FontRequestCallbackWrapper extends FontCallback {
    public final ResultCallback callback;
    public final TextViewHolder textView;

    public FontRequestCallbackWrapper(TextViewHolder textViewHolder, ResultCallback resultCallback) {
        this.textView = textViewHolder;
        this.callback = resultCallback;
    }

    @Override
    public final void onFontRetrievalFailed(int i) {
        this.textView.fontLoadDone = true;
        this.callback.onFailure(i);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextViewHolder textViewHolder = this.textView;
        // The view's textStyle is applied to the retrieved family, and only that styled typeface
        // is stored and passed on.
        Typeface create = Typeface.create(typeface, textViewHolder.textStyle);
        textViewHolder.typeface = create;
        // Marked done before the callback runs, so the callback sees the finished state.
        textViewHolder.fontLoadDone = true;
        this.callback.onSuccess(create, false);
    }
}
