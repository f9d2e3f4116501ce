/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131274$18
    implements Runnable
{

	final Radio131274 this$0;

	Radio131274$18(Radio131274 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
