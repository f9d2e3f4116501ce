/*
 * Shows an item's own title and description in the track-info fields and blanks the artist, album,
 * year and shoutcast fields. It then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class ShowTrackInfoRunnable implements Runnable {

    private final Radio131156 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Radio131156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        // Drops the activity's references to the finished task and its item.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each shown item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
