package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p>This is a subclass of {@link RecyclerView} which detaches the
 * adapter when it is no longer attached to a window.</p>
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v7.widget.RecyclerView#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter and removing existing views lets the detached list drop its
        // views and adapter. After reattaching, it stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
