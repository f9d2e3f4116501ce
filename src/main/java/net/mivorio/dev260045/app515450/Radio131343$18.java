/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the Context.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

/*package*/ final class Radio131343$18 implements Runnable {

    final net.mivorio.dev260045.app515450.Radio131343 this$0;

    Radio131343$18(net.mivorio.dev260045.app515450.Radio131343 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before the toast.
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, net.mivorio.dev260045.app515450.R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
