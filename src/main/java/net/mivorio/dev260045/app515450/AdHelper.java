package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: no ad is fetched, so the ad container is
 * emptied and hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; with no ad shown there is nothing to resume. */
    public static void resume() {
    }
}
