package net.mivorio.dev260045.app515450;

final class Radio131260$17 implements Runnable {
	final Radio131260 activity;
	final AudioItem item;

	Radio131260$17(Radio131260 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Ends in the same state as a null track info in Radio131260$16, but updateControls runs
		// before tunedIn is set.
		activity.removeDialog(3);
		activity.hideWaitingState();
		activity.updateControls();
		activity.stationName = item.name;
		activity.songTitle = "";
		activity.timing = "";
		activity.artist = "";
		activity.songArtist = "";
		activity.stationUrl = item.url;
		activity.updateTrackInfo();
		activity.tunedIn = true;
		activity.showDialog(2);
	}
}
