/*
 * Runnable doing the same reset as Radio131173$16 without any TrackInfo: it closes dialog 3,
 * clears the pending task state and shows dialog 2 with only the item's title and description
 * filled in.
 */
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
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item do not
        // show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
