/*
 * Forwards a metadata result for one audio item to owner.fetchTrackInfo; errors only record HTML.
 */
package net.mivorio.dev260045.app515450;

final class Radio131210$15 implements MetadataTask.ResultListener {

	Radio131210$15(Radio131210 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int bitRate) {
        // Only codes -3 and -1 keep the HTML; other codes leave lastBadHtml unchanged.
        if (bitRate == -3 || bitRate == -1) {
           	owner.lastBadHtml = html;
        }
    }

	@Override
	public final void onResult(TrackInfo2 info) {
        owner.fetchTrackInfo(item, info);
    }

    final Radio131210 owner;
	final AudioItem item;
}
