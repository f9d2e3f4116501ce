/*
 * Runnable that removes dialog 3 and clears the pending track-info task and item. It then fills
 * the track-info fields from the item's title and description only, blanks artist, album, year and
 * shoutcast, resets the scroll, and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class ShowUnknownTrackInfo implements Runnable {
	final Radio131336 radio; final AudioItem item;
	ShowUnknownTrackInfo(Radio131336 owner, AudioItem i) { 
		radio = owner; item = i; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
