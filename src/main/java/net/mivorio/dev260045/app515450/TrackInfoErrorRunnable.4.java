/*
 * Closes dialog 3 on the owning Radio131418 and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio131418 Owner;

    TrackInfoErrorRunnable(Radio131418 activity) {
        this.Owner = activity;
    }

    @Override
    public final void run() {
        this.Owner.removeDialog(3);
        Toast.makeText(this.Owner, R.string.unable_to_get_track_info, 1).show();
    }

}
