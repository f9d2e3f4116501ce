/*
 * Opens dialog 2 for an item with only its title and description and blanks the other track-info
 * fields; unlike the lookup callback, it leaves the owner's pending task and item untouched.
 */
package net.mivorio.dev260045.app515450;

final class Radio131210$17 implements Runnable {

	Radio131210$17(Radio131210 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Dialog 2 opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

    final Radio131210 owner;
	final AudioItem item;
}
