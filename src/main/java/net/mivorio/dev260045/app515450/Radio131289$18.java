/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131289$18 implements Runnable  {
	final Radio131289 radio;
	Radio131289$18(Radio131289 radio) {
		super();
		this.radio = radio;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
