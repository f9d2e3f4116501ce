/*
 * Performs the same dialog hand-off as the track-info callback but without any lookup result: it
 * closes dialog 3, clears the pending-lookup references, keeps only the audio item's title and
 * description, and blanks artist, album, year and trackInfoShoutcast before opening dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131239$17 implements Runnable {
    final Radio131239 this$0;
    final AudioItem val$audioItem;

    Radio131239$17(Radio131239 radio, AudioItem audioItem) {
        this.val$audioItem = audioItem;
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
