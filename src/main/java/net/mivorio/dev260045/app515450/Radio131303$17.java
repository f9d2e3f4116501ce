/*
 * Ends a track-info request with no fetched metadata: it clears the owner's pending request, fills
 * only the item's title and description, and shows dialog 2, as the null-result path of
 * Radio131303$16 does.
 */
package net.mivorio.dev260045.app515450;

final class Radio131303$17 implements Runnable
{
	final Radio131303 owner;
	final AudioItem item;

	Radio131303$17(final Radio131303 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.infoName = this.item.title;
		this.owner.infoTitle = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoExtra = "";
		this.owner.infoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
