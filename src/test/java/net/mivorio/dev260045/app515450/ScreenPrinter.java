/*
 * Opens screens the way a person would and turns a screen into text. startLauncher resolves the
 * MAIN/LAUNCHER activity through the package manager and builds it. openController clicks the
 * launcher's list row whose item text matches a title, then builds the activity that click
 * started. Callers therefore start the launcher first and pass it to openController or open. text
 * walks the window's view tree and emits one line per visible text, giving list adapters their
 * full contents.
 */
package net.mivorio.dev260045.app515450;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Starts the app through its manifest's launcher entry and reads what a screen shows. */
final class ScreenPrinter {
    private ScreenPrinter() {
    }

    /** The activity that the manifest declares for MAIN/LAUNCHER, created and shown. */
    static Activity startLauncher() throws ClassNotFoundException {
        // Limiting the query to this package keeps other apps' launcher entries out of the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Only the first match is used, and an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the intent explicit, and setup takes the activity through create,
        // start and resume before it is returned.
        return Robolectric.buildActivity(launcher, main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName())).setup().get();
    }

    /** Clicks the launcher's row titled {@code title} and shows the screen it starts. */
    static Activity open(Activity launcher, String title) throws ClassNotFoundException {
        // Returns only the activity, so a caller that must pause, stop or destroy the screen uses
        // openController instead.
        return openController(launcher, title).get();
    }

    static ActivityController<? extends Activity> openController(Activity launcher, String title) throws ClassNotFoundException {
        AdapterView<?> list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the item's string form, so the title must equal it exactly, case
            // included.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The click runs the launcher's item listener. The intent it starts is read back
                // from the shadow and built into a real activity.
                list.performItemClick(null, i, i);
                Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, next).setup();
                // Idling the main looper runs whatever the new screen posted while it was set up.
                ShadowLooper.idleMainLooper();
                return shown;
            }
        }
        // Reached only when no row's text matches the title.
        throw new IllegalArgumentException("No screen titled " + title);
    }

    /** The texts that the screen shows, one a line, with its list rows. */
    static String text(Activity activity) {
        // The activity title is always the first line.
        StringBuilder out = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            // The whole list, as a person scrolls it, not only the rows that fit the screen.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(list.getAdapter().getItem(i)).append('\n');
            }
            return;
        }
        // Empty texts are skipped so they add no blank lines, and a text that is also a ViewGroup
        // is still descended into below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
