/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131203$18 implements Runnable {

	Radio131203$18(Radio131203 paramRadio) {
		radio = paramRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Radio131203 radio;
}
