/*
 * When track info arrives for one audio item, fills the Radio131357 track info fields and swaps
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131357$16 implements TrackInfoCallback {
    final Radio131357 radio;
    final AudioItem item;

	Radio131357$16(Radio131357 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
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
}
