/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving radio's track info fields untouched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131173$18
    implements Runnable
{

    final Radio131173 radio;

    Radio131173$18(Radio131173 paramRadio)
    {
        radio = paramRadio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
