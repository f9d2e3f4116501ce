/*
 * Callback for track info on the captured AudioItem: it removes dialog 3 and clears the pending
 * request fields on the outer Radio131224. It then copies artist, album and year, or blanks them
 * when info is null, along with the item's title and description, and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131224$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$16(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            // A null result still opens dialog 2, with empty fields instead of values left from an
            // earlier item.
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
