/*
 * Runnable that removes dialog 3 from Radio131397 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131397$18 implements Runnable {

    final Radio131397 radioActivity;

    Radio131397$18(Radio131397 radio) {
        this.radioActivity = radio;
    }

    @Override
    public final void run() {
        radioActivity.removeDialog(3);
        Toast.makeText(radioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
