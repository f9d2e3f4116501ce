/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio227547$18 implements Runnable {
    final Radio227547 activity;

    Radio227547$18(Radio227547 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
