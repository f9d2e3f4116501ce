/*
 * Hands one item's track-info result to the Radio131282 screen: it closes dialog 3, clears the
 * pending fetch, stores the item's title and description with the result's artist, album and year,
 * then opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131282TrackInfoCallback implements TrackInfoCallback {
    final Radio131282 this$0;
    final AudioItem val$item;

    Radio131282TrackInfoCallback(Radio131282 radio131282, AudioItem audioitem) {
        this$0 = radio131282;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;

        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog; the three fields become empty strings rather than
        // null.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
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
}
