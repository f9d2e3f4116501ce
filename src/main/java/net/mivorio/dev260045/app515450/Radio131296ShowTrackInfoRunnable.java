package net.mivorio.dev260045.app515450;

/**
 * Shows dialog 2 using only the item's title and description and clears the fields a lookup would
 * fill. The dialog opens scrolled to the top.
 */
final class Radio131296ShowTrackInfoRunnable implements Runnable {

	final Radio131296 radio;
	final AudioItem item;
	
	Radio131296ShowTrackInfoRunnable(final Radio131296 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
