/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the Radio227546 instance as the context.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio227546$18
	implements Runnable
{
	private final Radio227546 radio;

	Radio227546$18(Radio227546 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
