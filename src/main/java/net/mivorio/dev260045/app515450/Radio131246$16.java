/*
 * Handles a track info result by removing dialog 3, clearing the pending task and item, filling
 * Radio131246's track info fields from the item and the result, and showing dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131246$16 implements TrackInfoCallback {

	final Radio131246 radio;
	final AudioItem item;

	Radio131246$16(Radio131246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that values from an earlier track are not
		// shown.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset after all fields are set and before dialog 2 is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
