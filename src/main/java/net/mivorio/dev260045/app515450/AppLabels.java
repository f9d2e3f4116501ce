package net.mivorio.dev260045.app515450;

import android.content.Context;

/**
 * The app's label, which the screens name when they share what plays.
 */
public class AppLabels {

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the app's label when id is not a resource. */
    public static String getLabel(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
