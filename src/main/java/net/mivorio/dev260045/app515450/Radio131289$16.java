/*
 * Fills the radio's track-info fields from a TrackInfo for one item, clears the pending task and
 * item, and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131289$16 implements TrackInfoCallback  {
	final Radio131289 radio;
	final AudioItem item;
	Radio131289$16(Radio131289 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	@Override public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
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
