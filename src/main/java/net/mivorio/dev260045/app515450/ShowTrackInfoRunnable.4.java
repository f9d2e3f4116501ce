package net.mivorio.dev260045.app515450;

/**
 * Shows dialog 2 using only the item's title and description and clears the fields a lookup would
 * fill. The fields are saved before the dialog opens.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio131296 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio131296 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.clearProgressDialog();
		radio.updateOptionsMenu();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.saveTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
