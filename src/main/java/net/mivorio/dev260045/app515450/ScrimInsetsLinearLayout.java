/*
 * A LinearLayout that stores the system-window insets it is given and paints a scrim drawable over
 * those edge bands above its children. The scrim is read from the ScrimInsetsFrameLayout
 * styleable, and drawing remains off until fitSystemWindows supplies insets and a scrim is
 * present.
 */
package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet, final int attrSet) {
        super(context, attributeSet, attrSet);
        init(context, attributeSet, attrSet);
    }

    private void init(final Context context, final AttributeSet attributeSet, final int attrSet) {
        // Shares the ScrimInsetsFrameLayout attributes; index 0 is the first attribute in that
        // styleable.
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, attrSet, 0);
        if (typedArray != null) {
            scrim = typedArray.getDrawable(0);
            typedArray.recycle();
        } else {
            return;
        }
        // Drawing starts off; fitSystemWindows turns it on only when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first so the scrim covers them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands fixed on the visible edges;
            // restoreToCount removes the offset.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            // With height 1920 and insets.bottom 126 the bottom band covers rows 1794 to 1920
            // across the full width.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands span only between the top and bottom bands so the corners are painted
            // once.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect rect) {
        // Skipping super leaves padding unchanged, and returning true marks the insets consumed.
        insets = new Rect(rect);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable's invalidateSelf redraw this view; the callback is removed on
            // detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
