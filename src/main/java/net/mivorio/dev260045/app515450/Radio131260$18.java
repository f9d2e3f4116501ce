/*
 * Runnable that closes dialog 3 and shows a long toast with the string for failing to get track
 * info.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131260$18 implements Runnable {
	final Radio131260 activity;
	
	Radio131260$18(Radio131260 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
