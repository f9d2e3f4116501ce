/*
 * Runnable that removes dialog 3 and shows a long Toast on the radio with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio131336 radio;
	TrackInfoErrorToast(Radio131336 owner) { radio = owner; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
