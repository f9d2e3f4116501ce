/*
 * Fills Radio131350's track-info fields for one AudioItem once its track info arrives, then swaps
 * dialog 3 for dialog 2. Clearing infoTask and infoItem first leaves no lookup recorded as
 * pending.
 */
package net.mivorio.dev260045.app515450;

final class Radio131350$16 implements TrackInfoCallback {

    final AudioItem item;
    final Radio131350 radio;

    Radio131350$16(Radio131350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.infoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, year and album set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
