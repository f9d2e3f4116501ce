/*
 * Receives the result of a track-info lookup for one audio item and hands it to the owning
 * activity's track-info dialog. It closes dialog 3, clears the activity's pending-lookup
 * references, takes title and description from the captured audio item and artist, album and year
 * from the result, then opens dialog 2 with scrolling reset.
 */
package net.mivorio.dev260045.app515450;

final class Radio131239$16 implements TrackInfoCallback {
    final Radio131239 this$0;
    final AudioItem val$audioItem;

    Radio131239$16(Radio131239 radio, AudioItem audioItem) {
        this.val$audioItem = audioItem;
        this.this$0 = radio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still opens the dialog, with those three fields set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
