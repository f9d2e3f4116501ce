/*
 * Closes dialog 3, clears the pending-task state, fills the activity's track-info fields from the
 * item and the result, then shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131203$16 implements TrackInfoCallback {
	final Radio131203 radio;
	final AudioItem item;

	Radio131203$16(Radio131203 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.gettingTrackInfo = null;

		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping earlier values.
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
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
