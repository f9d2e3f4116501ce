/*
 * Handles a finished track-info lookup for one audio item: it closes dialog 3, clears the radio's
 * pending lookup, fills its track fields and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoLoadCallback implements net.mivorio.dev260045.app515450.TrackInfoCallback
{
    final Radio131165 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Radio131165 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
