/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131217$18 implements Runnable
{

    public void run()
    {
        radio.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio131217 radio;

    Radio131217$18(Radio131217 radio1)
    {
        radio = radio1;
    }
}
