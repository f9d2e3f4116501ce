package net.mivorio.dev260045.app515450;

final class Radio131260$16 implements TrackInfoCallback {
	final Radio131260 activity;
	final AudioItem item;
	
	Radio131260$16(Radio131260 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideWaitingState();
		activity.stationName = item.name;
		// A null trackInfo still counts as tuned in. The fields are cleared to empty strings and
		// the same dialog is shown.
		if (trackInfo != null) {
			activity.songTitle = trackInfo.title;
			activity.timing = trackInfo.timing;
			activity.artist = trackInfo.artist;
		} else {
			activity.songTitle = "";
			activity.timing = "";
			activity.artist = "";
		}
		// songArtist is cleared in both cases, unlike artist.
		activity.songArtist = "";
		activity.stationUrl = item.url;
		activity.updateTrackInfo();
		activity.tunedIn = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
