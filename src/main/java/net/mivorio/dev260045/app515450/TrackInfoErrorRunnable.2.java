/*
 * Closes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio131267 outer;

    TrackInfoErrorRunnable(Radio131267 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
