/*
 * Reports a failed track info lookup in Radio131382 with a long toast built from the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131382$18 implements Runnable {
    final /* synthetic */ Radio131382 this$0;

    Radio131382$18(final Radio131382 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
