/*
 * Fills the activity's track-info fields for one item from a loaded TrackInfo, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item, never from the TrackInfo.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Radio131156 activity;
    private final AudioItem item;

    TrackInfoLoadedCallback(Radio131156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year instead of a NullPointerException.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both paths, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
