/*
 * Copies the item and the lookup result into the radio's track-info fields, then swaps dialog 3
 * for dialog 2. Clearing pendingTask and pendingItem marks the lookup as done.
 */
package net.mivorio.dev260045.app515450;

final class Radio172367TrackInfoCallback implements TrackInfoCallback {
	final Radio172367 radio;
	final AudioItem item;

	Radio172367TrackInfoCallback(final Radio172367 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo tix) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping an earlier track's
		// values.
		if (tix != null) {
			radio.trackInfoArtist = tix.artist;
			radio.trackInfoAlbum = tix.album;
			radio.trackInfoYear = tix.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Fields are set and the scroll position reset before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
