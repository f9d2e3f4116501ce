package net.mivorio.dev260045.app515450;

/**
 * Copies a lookup result into the radio's track fields, saves them, then shows dialog 2.
 */
final class TrackInfoDialogCallback implements net.mivorio.dev260045.app515450.MusicLookup.TrackInfoCallback {

	final Radio131296 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Radio131296 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearProgressDialog();
		radio.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		radio.saveTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateOptionsMenu();
		radio.showDialog(2);
	}
}
