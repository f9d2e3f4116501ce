/*
 * Receives track info for the captured now-playing item, fills the activity's track-info fields
 * from it, clears the running task, then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app515450;

/*package*/ final class Radio131343$16 implements TrackInfoCallback {

    final net.mivorio.dev260045.app515450.Radio131343 this$0;
    final net.mivorio.dev260045.app515450.AudioItem val$nowPlayingItem;

    Radio131343$16(net.mivorio.dev260045.app515450.Radio131343 radio, net.mivorio.dev260045.app515450.AudioItem nowPlayingItem) {
        this$0 = radio;
        val$nowPlayingItem = nowPlayingItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and the task references are cleared before the fields are filled, so
        // no lookup is still recorded as running once dialog 2 opens.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = val$nowPlayingItem.title;
        // A null result still opens the dialog, with empty strings rather than nulls for artist,
        // album and year.
        if (null != trackInfo) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$nowPlayingItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
