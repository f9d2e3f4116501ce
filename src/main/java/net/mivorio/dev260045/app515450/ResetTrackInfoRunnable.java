/*
 * Clears the owner's pending track-info task and item, fills its info fields from the stored audio
 * item with blank metadata, then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class ResetTrackInfoRunnable implements Runnable {
	final Radio131322 this$0;
	final AudioItem val$audioItem;

	ResetTrackInfoRunnable(Radio131322 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		// This follows the same steps as TrackInfoReadyCallback with no info.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.pendingItem = null;
		this.this$0.infoTitle = this.val$audioItem.title;
		// Fields without info get empty strings, not null.
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
