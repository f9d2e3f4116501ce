/*
 * Removes dialog 3 on the Radio131329 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131329$18 implements Runnable {
    final Radio131329 radio;

    Radio131329$18(Radio131329 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
