/*
 * Copies a finished tag lookup for one audio item into the owning Radio131336's track-info fields,
 * then swaps dialog 3 for dialog 2. The item supplies title and description, and the lookup
 * supplies only artist, album and year.
 */
package net.mivorio.dev260045.app515450;

final class Radio131336TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio131336 radio; final AudioItem item;
	Radio131336TrackInfoLoadedCallback(Radio131336 owner, AudioItem i) {
		radio = owner; item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// The lookup is cleared first. With no trackInfo, artist, album and year are blank.
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
