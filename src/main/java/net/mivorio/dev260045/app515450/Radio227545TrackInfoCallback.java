/*
 * Turns a TrackInfo lookup result for one AudioItem into the owner's track-info dialog state: it
 * removes dialog 3, clears the pending task and item, takes title and description from the item
 * and artist, album and year from the result, then shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio227545TrackInfoCallback implements TrackInfoCallback {
    final Radio227545 owner;
    final AudioItem item;

    Radio227545TrackInfoCallback(Radio227545 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);

        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (null != result) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
