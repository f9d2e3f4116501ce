/*
 * Turns track info for one AudioItem into Radio131329's track-info fields. It removes dialog 3,
 * clears the pending task and item, and takes title and description from the item and artist,
 * album and year from the info, or empty strings when the info is null. It then resets the scroll
 * and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131329$16 implements TrackInfoCallback {
    final Radio131329 radio;
    final AudioItem item;

    Radio131329$16(Radio131329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
