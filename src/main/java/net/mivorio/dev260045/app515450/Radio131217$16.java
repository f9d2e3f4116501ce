/*
 * Receives the result of a track info lookup for an item, closes dialog 3, clears radio's pending
 * task state and fills its track-info fields before showing dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131217$16 implements TrackInfoCallback
{
    public void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog shows only the item's
        // title and description.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio131217 radio;
    final AudioItem item;

    Radio131217$16(Radio131217 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
