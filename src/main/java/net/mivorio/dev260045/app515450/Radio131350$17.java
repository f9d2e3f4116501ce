/*
 * Runnable with the same steps as the null-result path of Radio131350$16: it closes dialog 3,
 * clears the pending lookup, keeps only the item's title and description, scrolls to the top and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131350$17 implements Runnable {

    final AudioItem item;
    final Radio131350 radio;

    Radio131350$17(Radio131350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
