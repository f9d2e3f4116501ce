/*
 * Fills the activity's track-info fields from the captured now-playing item alone, with every
 * lookup field empty, then replaces dialog 3 with dialog 2, the same way Radio131343$16 handles a
 * null result.
 */
package net.mivorio.dev260045.app515450;

/*package*/ final class Radio131343$17 implements Runnable {

    final net.mivorio.dev260045.app515450.Radio131343 this$0;
    final net.mivorio.dev260045.app515450.AudioItem val$nowPlayingItem;

    Radio131343$17(net.mivorio.dev260045.app515450.Radio131343 radio, net.mivorio.dev260045.app515450.AudioItem nowPlayingItem) {
        this$0 = radio;
        val$nowPlayingItem = nowPlayingItem;
    }

    @Override
    public final void run() {

        // Track info could not be processed; show the song name only.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = val$nowPlayingItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$nowPlayingItem.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is built.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
