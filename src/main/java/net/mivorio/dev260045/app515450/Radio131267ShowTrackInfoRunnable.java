/*
 * Shows dialog 2 for an item using only its title and description, leaving artist, album, year and
 * shoutcast blank.
 */
package net.mivorio.dev260045.app515450;

final class Radio131267ShowTrackInfoRunnable implements Runnable {
    final Radio131267 outer;
    final AudioItem item;

    Radio131267ShowTrackInfoRunnable(Radio131267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3, the pending task and the pending item are cleared before any field is set.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resets the scroll so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
