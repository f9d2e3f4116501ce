/*
 * Bridges a metadata task to its owner: a result goes, with the stored audio item, to
 * onTrackInfoReady.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoResultListener implements MetadataTask.ResultListener {
	final Radio131322 this$0;
	final AudioItem val$audioItem;

	TrackInfoResultListener(Radio131322 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml; every other code is ignored.
		switch (resultCode) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			return;
		default:
			return;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.this$0.onTrackInfoReady(this.val$audioItem, trackInfo);
	}
}
