package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: sets the content view through the {@link #setContentView()} hook,
 * puts up the toolbar, hands the toolbar theme's colours to {@link #onToolbarSwatchReady}, offers
 * Up to the first reachable parent screen, reports the screen to {@link Analytics} and asks for
 * the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Time after start before {@link #onDelayedAdLoad()} runs. */
    private static final long AD_DELAY_MILLIS = 2000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Answers whether a screen's parent can be reached for Up navigation. */
    public static class ActivityHelper {
        /**
         * True when one of the screen's parent class names is an activity of this app. The style
         * only names the look of the Up arrow, which the AppCompat theme gives.
         */
        public boolean isReachable(Context context, String style) {
            return context instanceof MivorioActivity && ((MivorioActivity) context).getParentIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return getParentIntent() != null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called once the screen is built, with the toolbar's background colour (-1 for none) and
     * the toolbar theme's text colour (-1 for the theme default).
     */
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int swatch = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        int themeColor = themeResId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId)) : -1;
        if (getHandleCustomWindowColor() && swatch != -1) {
            getWindow().setStatusBarColor(swatch);
        }
        onToolbarSwatchReady(swatch, themeColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.screenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The common part of the options menu; the screens have inflated their own items before. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first parent class name that is an activity of this app, or null. */
    private Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, name);
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
