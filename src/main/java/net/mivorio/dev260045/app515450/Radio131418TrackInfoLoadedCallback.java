/*
 * Applies a finished tag lookup for one audio item to the owning Radio131418 by clearing its
 * pending lookup, filling its track-info fields and showing dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131418TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio131418 Owner;
    final AudioItem item;

    Radio131418TrackInfoLoadedCallback(Radio131418 activity, AudioItem item) {
        this.Owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.Owner.removeDialog(3);
        // Clearing both references marks that no lookup is pending any more.
        this.Owner.trackInfoTask = null;
        this.Owner.pendingTrackInfoItem = null;
        // Title and description come from the item even when tags were found, so the tag's own
        // title is never used.
        this.Owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.Owner.trackInfoArtist = info.artist;
            this.Owner.trackInfoAlbum = info.album;
            this.Owner.trackInfoYear = info.year;
        } else {
            // Without track info the fields become empty strings, not null.
            this.Owner.trackInfoArtist = "";
            this.Owner.trackInfoAlbum = "";
            this.Owner.trackInfoYear = "";
        }
        this.Owner.trackInfoShoutcast = "";
        this.Owner.trackInfoDescription = this.item.description;

        // The details always open scrolled to the top.
        this.Owner.trackInfoScrollY = 0;
        this.Owner.showingTrackInfo = true;

        this.Owner.showDialog(2);

    }

}
