package net.mivorio.dev260045.app515450;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info was found
final class Radio172369$18 implements java.lang.Runnable {
    final Radio172369 this0;

    Radio172369$18(Radio172369 radio172369) {
        this.this0 = radio172369;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it is not left open after a failed lookup.
        this.this0.removeDialog(3);
        Toast.makeText(this.this0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
