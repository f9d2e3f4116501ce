/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    private final Radio131156 activity;

    UnableToGetInfoRunnable(Radio131156 activity) {
        this.activity = activity;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
