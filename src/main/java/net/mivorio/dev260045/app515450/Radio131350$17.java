package net.mivorio.dev260045.app515450;

final class Radio131350$17 implements Runnable {

    final AudioItem item;
    final Radio131350 radio;

    Radio131350$17(Radio131350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Like the track-info callback with no track data: only station name and description are
     * filled before dialog 2 replaces dialog 3.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131350.access$5300(radio);
        Radio131350.access$5500(radio);
        radio.infoStationName = item.name;
        radio.infoArtist = "";
        radio.infoTitle = "";
        radio.infoAlbum = "";
        radio.infoExtra = "";
        radio.infoDescription = item.description;
        Radio131350.access$5000(radio);
        radio.trackInfoDialogShown = true;
        radio.showDialog(2);
    }
}
