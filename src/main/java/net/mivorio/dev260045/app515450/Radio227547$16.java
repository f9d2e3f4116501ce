package net.mivorio.dev260045.app515450;

/**
 * Shows track info once the lookup finishes. Dialog 3 and the progress indicator are closed first.
 */
final class Radio227547$16 implements TrackInfoCallback {
    final Radio227547 activity;
    final AudioItem item;

    Radio227547$16(Radio227547 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        Radio227547.dismissProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        // A null result clears artist, album and year to empty strings so that values from the
        // previous track are not shown.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";

        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed from the fields above before dialog 2 opens.
        Radio227547.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Radio227547.clearPendingTrack(this.activity);
        this.activity.showDialog(2);
    }
}
