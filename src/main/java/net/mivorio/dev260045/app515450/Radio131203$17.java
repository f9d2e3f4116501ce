/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3, clearing the
 * pending-task state and emptying the artist, album, year and shoutcast fields.
 */
package net.mivorio.dev260045.app515450;

final class Radio131203$17 implements Runnable {
	final Radio131203 radio;
	final AudioItem item;

	Radio131203$17(Radio131203 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.gettingTrackInfo = null;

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
