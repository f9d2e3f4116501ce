package net.mivorio.dev260045.app515450;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio131336 radio; final AudioItem item;
	TrackInfoLoadedCallback(Radio131336 owner, AudioItem i) {
		radio = owner; item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// Cleared first so no fields from an earlier track remain. With no trackInfo, artist,
		// album and year are blank.
		radio.clearTrackInfo();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.populateTrackInfo();
		radio.showingTrackInfo=true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
}
