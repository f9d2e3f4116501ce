/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131149$18 implements Runnable
{

	final Radio131149 outer2;

    Radio131149$18(Radio131149 radio131149)
    {
        outer2 = radio131149;
    }

	@Override
	public final void run()
	{
        outer2.removeDialog(3);
        Toast.makeText(outer2, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
