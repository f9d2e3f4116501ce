/*
 * Fills the same Radio131382 track info fields as the lookup callback but with no lookup data:
 * artist, album, year and shoutcast text are all empty, and only title and description come from
 * the item. It then shows dialog 2 after closing dialog 3 and clearing the pending task and track.
 */
package net.mivorio.dev260045.app515450;

final class Radio131382$17 implements Runnable {
    final /* synthetic */ Radio131382 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131382$17(final Radio131382 radio131382, final AudioItem val$item) {
        this.this$0 = radio131382;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        final Radio131382 this$0 = this.this$0;
        final String s = "";
        this$0.trackInfoArtist = s;
        this.this$0.trackInfoAlbum = s;
        this.this$0.trackInfoYear = s;
        this.this$0.trackInfoShoutcast = s;
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
