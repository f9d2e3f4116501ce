/*
 * Shows dialog 2 for an audio item using only the item's own title and description, with artist,
 * album, year and shoutcast left empty. Before that it removes dialog 3 and clears the pending
 * metadata lookup. It also resets the scroll position and marks track info as showing.
 */
package net.mivorio.dev260045.app515450;

// Shows the track info dialog with only the audio item's own details
final class Radio172369$17 implements java.lang.Runnable {
    final Radio172369 this0;
    final AudioItem val$item;

    Radio172369$17(Radio172369 radio172369, AudioItem audioItem) {
        this.this0 = radio172369;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this0.removeDialog(3);
        this.this0.metadataTask = null;
        this.this0.pendingTrackItem = null;
        this.this0.trackTitle = this.val$item.title;
        this.this0.trackArtist = "";
        this.this0.trackAlbum = "";
        this.this0.trackYear = "";
        this.this0.trackShoutcast = "";
        this.this0.trackDescription = this.val$item.description;
        this.this0.trackInfoScrollY = 0;
        this.this0.showingTrackInfo = true;
        this.this0.showDialog(2);
    }
}
