/*
 * Opens dialog 2 for an item with only its title and description, clearing the other track fields
 * and the lookup state. The end state is the same as Radio227547$16 with a null result.
 */
package net.mivorio.dev260045.app515450;

final class Radio227547$17 implements Runnable {
    final Radio227547 activity;
    final AudioItem item;

    Radio227547$17(Radio227547 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
