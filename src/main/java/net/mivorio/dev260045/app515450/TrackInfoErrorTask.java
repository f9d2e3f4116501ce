/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio172367 radio;

	TrackInfoErrorTask(final Radio172367 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
