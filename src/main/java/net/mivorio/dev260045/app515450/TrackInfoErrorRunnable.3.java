/*
 * Closes dialog 3 on the held Radio131282, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio131282 this$0;

    TrackInfoErrorRunnable(Radio131282 radio131282) {
        this$0 = radio131282;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
