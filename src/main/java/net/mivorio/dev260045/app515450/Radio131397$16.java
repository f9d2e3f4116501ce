/*
 * Fills Radio131397's track-info fields once track info arrives for one audio item, then removes
 * dialog 3 and shows dialog 2. It clears infoTask and pendingTrackInfoItem, takes the title and
 * description from the item, takes artist, album and year from the TrackInfo or blanks them when
 * it is null, always blanks the Shoutcast field, and resets the scroll position to 0.
 */
package net.mivorio.dev260045.app515450;

final class Radio131397$16 implements TrackInfoCallback {

    final Radio131397 radioActivity;
    final AudioItem item;

    Radio131397$16(Radio131397 radio, AudioItem audioitem) {
        this.radioActivity = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radioActivity.removeDialog(3);
        radioActivity.infoTask = null;
        radioActivity.pendingTrackInfoItem = null;
        radioActivity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radioActivity.trackInfoArtist = trackInfo.artist;
            radioActivity.trackInfoAlbum = trackInfo.album;
            radioActivity.trackInfoYear = trackInfo.year;
        } else {
            radioActivity.trackInfoArtist = "";
            radioActivity.trackInfoAlbum = "";
            radioActivity.trackInfoYear = "";
        }
        radioActivity.trackInfoShoutcast = "";
        radioActivity.trackInfoDescription = item.description;
        radioActivity.trackInfoScrollY = 0;
        radioActivity.showingTrackInfo = true;
        radioActivity.showDialog(2);
    }
}
