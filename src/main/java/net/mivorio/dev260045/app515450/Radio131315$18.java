/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * other track-info fields untouched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131315$18
    implements Runnable
{

    final Radio131315 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio131315$18(Radio131315 radio)
    {
        this$0 = radio;
    }
}
