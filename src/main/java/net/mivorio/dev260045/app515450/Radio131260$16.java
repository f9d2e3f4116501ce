/*
 * Callback for a track-info lookup on an item: it closes dialog 3, clears the pending lookup,
 * fills the activity's track-info fields from the result, or with blanks when the result is null,
 * plus the item's title and description, and opens dialog 2.
 */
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
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
			activity.trackInfoArtist = trackInfo.artist;
		} else {
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoArtist = "";
		}
		// trackInfoShoutcast is cleared in both cases, unlike the artist.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
