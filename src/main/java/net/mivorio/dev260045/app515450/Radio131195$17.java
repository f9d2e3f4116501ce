/*
 * Does what the Radio131195$16 callback does when no lookup result exists: it closes dialog 3,
 * clears the pending lookup, takes title and description from the item with the other track fields
 * empty, and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131195$17 implements Runnable {
    final Radio131195 radio;
    final AudioItem item;

    Radio131195$17(Radio131195 param, AudioItem param2) {
        radio = param;
        item = param2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
