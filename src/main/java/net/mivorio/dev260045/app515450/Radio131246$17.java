/*
 * Shows track info with only the item's title and description: it removes dialog 3, clears the
 * task and item, blanks the other fields, resets the scroll position and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131246$17 implements Runnable {

	final Radio131246 radio;
	final AudioItem item;

	Radio131246$17(Radio131246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
