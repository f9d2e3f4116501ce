/*
 * Runnable that closes dialog 3 on radio and shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131195$18 implements Runnable {
    final Radio131195 radio;

    Radio131195$18(Radio131195 param) {
        radio = param;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
