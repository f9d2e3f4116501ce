/*
 * Callback for a track info lookup on one AudioItem: it closes dialog 3, clears the pending task
 * and item on radio, fills radio's track fields, then shows dialog 2 with the scroll position
 * reset to 0.
 */
package net.mivorio.dev260045.app515450;

final class Radio131195$16 implements TrackInfoCallback {
    final Radio131195 radio;
    final AudioItem item;

    Radio131195$16(Radio131195 param, AudioItem param2) {
        radio = param;
        item = param2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
