/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131357$18 implements Runnable {
    final Radio131357 radio;

	Radio131357$18(Radio131357 radio){
        this.radio = radio;
    }
	
	@Override
    public void run()
    {
        radio.removeDialog(3);
        // Toast.makeText needs a Looper thread, such as the main thread.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
	
}
