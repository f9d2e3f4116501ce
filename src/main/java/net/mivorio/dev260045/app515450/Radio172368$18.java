/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio172368$18 implements Runnable {
    final Radio172368 owner;

    Radio172368$18(Radio172368 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
