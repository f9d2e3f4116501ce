/*
 * Fills the radio's track-info fields with only the item's title and description, blanks the
 * artist, album, year and shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131289$17 implements Runnable  {
	final Radio131289 radio;
	final AudioItem item;
	Radio131289$17(Radio131289 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
