/*
 * Handles a finished track-info lookup for one item: closes dialog 3, clears the owner's pending
 * lookup state, fills the track-info fields and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131210$16 implements TrackInfoCallback {

	Radio131210$16(Radio131210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.currentTrackInfoTask = null;
		owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so values from an earlier item are not
		// shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Fields must be filled before dialog 2 is shown, which opens at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}

    final Radio131210 owner;
	final AudioItem item;
}
