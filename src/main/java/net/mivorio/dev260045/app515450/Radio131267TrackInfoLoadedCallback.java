/*
 * Handles finished track info for one audio item: it closes dialog 3, clears the pending task and
 * item, fills the outer object's trackInfo fields and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131267TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio131267 outer;
    final AudioItem item;

    Radio131267TrackInfoLoadedCallback(Radio131267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so nothing from an earlier track is shown.
        // Title and description always come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
