/*
 * Fills Radio131142's track info fields from a TrackInfo lookup for one AudioItem, clears the
 * pending request and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131142$16 implements TrackInfoCallback
{
    Radio131142$16(Radio131142 radio131142, AudioItem audioitem)
    {
        radio = radio131142;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty; title and
        // description always come from the item.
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

    final AudioItem item;
    final Radio131142 radio;
}
