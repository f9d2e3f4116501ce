package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the theme that an attribute (such as toolbar_theme) names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the attribute holds in the context's theme, or 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme resource laid over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /** The colour with the alpha of the theme's secondary text colour, for tinted icons. */
    public static int getTintedColor(Context themed, int color) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            int alpha = Color.alpha(array.getColor(0, color));
            return (color & 0x00FFFFFF) | (alpha << 24);
        } finally {
            array.recycle();
        }
    }
}
