/*
 * Runnable that opens the track-info dialog 2 for an item without looked-up details, keeping only
 * its title and description and blanking the album, year, artist and Shoutcast fields.
 */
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
		// Ends in the same state as a null track info in Radio131260$16.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoArtist = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
