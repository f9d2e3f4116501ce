package net.mivorio.dev260045.app515450;

final class Radio131173$17
    implements Runnable
{

    final Radio131173 radio;
    final AudioItem item;

    Radio131173$17(Radio131173 paramRadio, AudioItem paramAudioItem)
    {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio131173.access$5300(radio);
        Radio131173.access$5500(radio);
        // Unlike Radio131173$16, access$5500 runs here before the fields are filled.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131173.access$5000(radio);
        radio.trackInfoLoaded = true;
        radio.showDialog(2);
    }
}
