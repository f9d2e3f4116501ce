package net.mivorio.dev260045.app515450;

final class Radio131350$16 implements TrackInfoCallback {

    final AudioItem item;
    final Radio131350 radio;

    Radio131350$16(Radio131350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null trackInfo leaves artist, title and album empty,
     * while station name and description still come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio131350.access$5300(radio);
        radio.infoStationName = item.name;
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoTitle = trackInfo.title;
            radio.infoAlbum = trackInfo.album;
        } else {
            radio.infoArtist = "";
            radio.infoTitle = "";
            radio.infoAlbum = "";
        }
        radio.infoExtra = "";
        radio.infoDescription = item.description;
        Radio131350.access$5000(radio);
        radio.trackInfoDialogShown = true;
        Radio131350.access$5500(radio);
        radio.showDialog(2);
    }
}
