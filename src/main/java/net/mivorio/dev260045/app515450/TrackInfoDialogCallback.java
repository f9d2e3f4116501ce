/*
 * Handles the TrackInfoCallback for one AudioItem by first removing dialog 3 and clearing the
 * radio's infoTask and pendingItem. A null info leaves artist, album and year as empty strings,
 * and the title and description always come from the item, never from the result.
 */
package net.mivorio.dev260045.app515450;

/**
 * Copies a lookup result into the radio's track fields, then shows dialog 2 scrolled to the top.
 */
final class TrackInfoDialogCallback implements net.mivorio.dev260045.app515450.TrackInfoCallback {

	final Radio131296 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Radio131296 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
