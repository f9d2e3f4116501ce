/*
 * Copies one item's lookup result into the activity's track info fields, clears the lookup state
 * and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

/**
 * Shows track info once the lookup finishes. Dialog 3 is closed and the lookup cleared first.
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
        this.activity.trackInfoTask = null;
        // The title and description always come from the item; only the artist, album and year
        // come from the lookup.
        this.activity.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, so it never shows a previous track's
        // value.
        this.activity.trackInfoShoutcast = "";

        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset before dialog 2 opens.
        this.activity.scrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
    }
}
