/*
 * Shows the track-info dialog for an item without a lookup result: title and description come from
 * the item, the other fields are blanked, and dialog 3 gives way to dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoResetTask implements Runnable {
	final Radio172367 radio;
	final AudioItem item;

	TrackInfoResetTask(final Radio172367 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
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
