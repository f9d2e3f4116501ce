/*
 * Passes a metadata lookup's result to the activity for display, and keeps the error text in
 * lastBadHtml when the error code is -1 or -3.
 */
package net.mivorio.dev260045.app515450;

final class Radio131203$15 implements MetadataTask.ResultListener {
	final Radio131203 radio;
	final AudioItem item;

	Radio131203$15(Radio131203 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onError(String result, int flags) {
		switch (flags) {
		default:
			break;

		case -1: 
		case -3:
			radio.lastBadHtml = result;
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		radio.showTrackInfo(item, trackinfo2);
	}
}
