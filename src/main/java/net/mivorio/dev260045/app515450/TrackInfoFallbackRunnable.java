/*
 * Fills the owning Radio131418's track info from the AudioItem alone: closes dialog 3, clears the
 * pending task and item, and blanks the other fields.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio131418 Owner;

    final AudioItem item;

    TrackInfoFallbackRunnable(Radio131418 activity, AudioItem audioItem) {
        this.Owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.Owner.removeDialog(3);
        this.Owner.trackInfoTask = null;
        this.Owner.pendingTrackInfoItem = null;
        this.Owner.trackInfoTitle = this.item.title;
        this.Owner.trackInfoArtist = "";
        this.Owner.trackInfoAlbum = "";
        this.Owner.trackInfoYear = "";
        this.Owner.trackInfoShoutcast = "";
        this.Owner.trackInfoDescription = this.item.description;

        // The scroll offset and flag are set before showDialog(2), so both are in place when the
        // dialog is shown.
        this.Owner.trackInfoScrollY = 0;
        this.Owner.showingTrackInfo = true;
        this.Owner.showDialog(2);
    }

}
