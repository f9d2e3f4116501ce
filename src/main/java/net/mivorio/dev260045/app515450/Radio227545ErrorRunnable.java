/*
 * Run on the owning Radio227545, removes its dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio227545ErrorRunnable implements Runnable {
    final Radio227545 owner;

    Radio227545ErrorRunnable(Radio227545 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
