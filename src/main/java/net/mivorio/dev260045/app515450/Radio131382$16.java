/*
 * Fills the Radio131382 track info fields for one audio item from a lookup result, then closes
 * dialog 3, clears the pending task and track, and shows dialog 2. With a null result, artist,
 * album and year become empty strings, while title and description always come from the item
 * itself.
 */
package net.mivorio.dev260045.app515450;

final class Radio131382$16 implements TrackInfoCallback {
    final /* synthetic */ Radio131382 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131382$16(final Radio131382 radio131382, final AudioItem val$item) {
        this.this$0 = radio131382;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Reset so the dialog opens scrolled to the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
