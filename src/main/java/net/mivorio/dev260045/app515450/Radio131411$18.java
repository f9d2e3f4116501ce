/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * using radio as the Context.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131411$18 implements Runnable {
    final Radio131411 radio;

    Radio131411$18(Radio131411 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
