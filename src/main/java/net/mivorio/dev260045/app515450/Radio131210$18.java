/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131210$18 implements Runnable {

	Radio131210$18(Radio131210 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Radio131210 owner;
}
