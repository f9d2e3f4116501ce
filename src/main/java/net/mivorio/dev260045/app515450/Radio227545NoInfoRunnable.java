/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, clears its pending task and item, and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app515450;

final class Radio227545NoInfoRunnable implements Runnable {
    final Radio227545 owner;
    final AudioItem item;

    Radio227545NoInfoRunnable(Radio227545 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null TrackInfo result.
        owner.removeDialog(3);

        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resetting the scroll makes the new text open at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
