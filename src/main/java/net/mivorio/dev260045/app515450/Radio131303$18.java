/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131303$18 implements Runnable
{
	final Radio131303 owner;

	Radio131303$18(final Radio131303 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
