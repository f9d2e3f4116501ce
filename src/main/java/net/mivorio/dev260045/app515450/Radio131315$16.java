/*
 * Fills the track-info fields of Radio131315 from the tags found for one item and opens dialog 2,
 * after removing dialog 3 and clearing the pending task and item.
 */
package net.mivorio.dev260045.app515450;

final class Radio131315$16 implements TrackInfoCallback
{

    final AudioItem val$item;
    final Radio131315 this$0;

    @Override
    public final void onTrackInfo(TrackInfo tags)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null tags value blanks artist, album and year rather than leaving the previous item's
        // values in place.
        if (tags != null)
        {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio131315$16(Radio131315 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
