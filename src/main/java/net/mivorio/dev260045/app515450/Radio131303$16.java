/*
 * Closes dialog 3, clears the owner's pending track-info request, fills its info fields from the
 * item and the result, then shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131303$16 implements TrackInfoCallback
{
	final Radio131303 owner;
	final AudioItem item;

	Radio131303$16(final Radio131303 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo i) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.infoName = this.item.title;
		// A null TrackInfo still opens the dialog, with empty title, artist and album, leaving
		// only the item's own title and description.
		if (i != null) {
			this.owner.infoTitle = i.title;
			this.owner.infoArtist = i.artist;
			this.owner.infoAlbum = i.album;
		}
		else {
			this.owner.infoTitle = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}
		this.owner.infoExtra = "";
		this.owner.infoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
