/*
 * TrackInfoCallback that closes dialog 3, clears radio's currentTask and pendingItem, copies the
 * item's title and description plus the TrackInfo's artist, album and year into radio's track info
 * fields, resets the scroll position and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131173$16
    implements TrackInfoCallback
{

    final Radio131173 radio;
    final AudioItem item;

    Radio131173$16(Radio131173 paramRadio, AudioItem paramAudioItem)
    {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (t != null)
        {
            radio.trackInfoArtist = t.artist;
            radio.trackInfoAlbum = t.album;
            radio.trackInfoYear = t.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
