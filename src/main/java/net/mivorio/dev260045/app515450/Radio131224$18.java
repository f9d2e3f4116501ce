package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131224$18 implements Runnable {
    final /* synthetic */ Radio131224 this$0;

    Radio131224$18(Radio131224 radio131224) {
        this.this$0 = radio131224;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed and no info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
