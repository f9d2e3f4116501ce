/*
 * Dismisses the owner's dialog 3 and shows a long toast with the track-info error text, leaving
 * its pending task and item as they are.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio131322 this$0;

	ShowTrackInfoErrorRunnable(Radio131322 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
