package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131239$18 implements Runnable {
    final Radio131239 this$0;

    Radio131239$18(Radio131239 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The dialog 3 that was open is removed before the toast appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
