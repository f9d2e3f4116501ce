/*
 * Receives track info for one audio item and shows it on the owner: it clears the pending task and
 * item, fills the info fields from the item and the info, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio131322 this$0;
	final AudioItem val$audioItem;

	TrackInfoReadyCallback(Radio131322 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.pendingItem = null;
		this.this$0.infoTitle = this.val$audioItem.title;
		// A null info still shows the dialog, just with blank artist, album and year.
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$audioItem.description;
		// All info fields are assigned before the dialog is shown.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
