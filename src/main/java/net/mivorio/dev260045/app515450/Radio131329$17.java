/*
 * Fills Radio131329's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty. It clears the pending task and item, removes dialog 3, resets the scroll and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131329$17 implements Runnable {
    final Radio131329 radio;
    final AudioItem item;

    Radio131329$17(Radio131329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
