/*
 * Receives a metadata lookup result for one AudioItem on behalf of Radio131246: a result goes to
 * showTrackInfo, and error statuses -3 and -1 keep the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio131246$15 implements MetadataTask.ResultListener {

	final Radio131246 radio;
	final AudioItem item;

	Radio131246$15(Radio131246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int newStatus) {
		switch (newStatus) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default: // nothing to do here
		}
	}

	@Override
	public final void onResult(TrackInfo2 itrackinfo2) {
		radio.showTrackInfo(item, itrackinfo2);
	}
}
