/*
 * Closes dialog 3 on Radio131142 and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131142$18 implements Runnable
{
    Radio131142$18(Radio131142 radio131142)
    {
        radio = radio131142;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio131142 radio;
}
