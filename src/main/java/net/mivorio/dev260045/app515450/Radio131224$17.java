/*
 * Opens dialog 2 for the captured AudioItem with only its title and description. It clears the
 * pending request fields and blanks artist, album, year and shoutcast, the same state
 * Radio131224$16 sets for a null result.
 */
package net.mivorio.dev260045.app515450;

final class Radio131224$17 implements Runnable {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$17(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
