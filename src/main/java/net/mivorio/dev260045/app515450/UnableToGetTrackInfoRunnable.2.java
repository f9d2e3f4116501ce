/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio it was given as the context.
 */
package net.mivorio.dev260045.app515450;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio131296 radio;
	
	UnableToGetTrackInfoRunnable(final Radio131296 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
        android.widget.Toast.makeText(radio, net.mivorio.dev260045.app515450.R.string.unable_to_get_track_info,
        		android.widget.Toast.LENGTH_LONG).show();
    }

}
