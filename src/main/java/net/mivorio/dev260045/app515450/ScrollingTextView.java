/*
 * A TextView that always reports itself focused and passes focus changes on only when focus is
 * gained, so focus-dependent TextView behaviour keeps running without real focus.
 */
package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always reports focus, even when the view does not hold it.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(
        boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss never reaches TextView, so its state stays as if still focused.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
