/*
 * Receives track info for one audio item and shows it. It removes dialog 3, clears the pending
 * track-info task and item on radio, fills radio's track-info fields from the item and the result,
 * resets the scroll position to 0 and shows dialog 2. A null result leaves artist, album and year
 * as empty strings.
 */
package net.mivorio.dev260045.app515450;

final class Radio131411$16 implements TrackInfoCallback {
    final Radio131411 radio;
    final AudioItem val$item;

    Radio131411$16(Radio131411 r, AudioItem audioitem) {
        radio = r;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = val$item.title;
        if (trackinfo != null)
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
        radio.trackInfoDescription = val$item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
