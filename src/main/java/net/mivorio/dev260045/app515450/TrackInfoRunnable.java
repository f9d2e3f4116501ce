/*
 * Fills the track-info fields of a Radio131282 from one AudioItem's title and description, blanks
 * the other tags, then closes dialog 3 and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoRunnable implements Runnable {
    final Radio131282 this$0;
    final AudioItem val$item;

    TrackInfoRunnable(Radio131282 radio131282, AudioItem audioitem) {
        this$0 = radio131282;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Clearing these first leaves the held Radio131282 with no pending task or item.
        this$0.pendingTask = null;
        this$0.pendingItem = null;

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
