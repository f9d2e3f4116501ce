/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131350$18 implements Runnable {

    final Radio131350 radio;

    Radio131350$18(Radio131350 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
