/*
 * Runnable that removes dialog 3 from Radio131397, clears the pending info request, and shows
 * dialog 2 with only the item's title and description; artist, album, year and Shoutcast are
 * blanked and scrolling starts at the top, matching the null-TrackInfo case of Radio131397$16.
 */
package net.mivorio.dev260045.app515450;

final class Radio131397$17 implements Runnable {

    final Radio131397 radioActivity;
    final AudioItem val$item;

    Radio131397$17(Radio131397 radio, AudioItem audioitem) {
        this.radioActivity = radio;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        radioActivity.removeDialog(3);
        radioActivity.infoTask = null;
        radioActivity.pendingTrackInfoItem = null;
        radioActivity.trackInfoTitle = this.val$item.title;
        radioActivity.trackInfoArtist = "";
        radioActivity.trackInfoAlbum = "";
        radioActivity.trackInfoYear = "";
        radioActivity.trackInfoShoutcast = "";
        radioActivity.trackInfoDescription = this.val$item.description;
        radioActivity.trackInfoScrollY = 0;
        radioActivity.showingTrackInfo = true;
        radioActivity.showDialog(2);
    }
}
