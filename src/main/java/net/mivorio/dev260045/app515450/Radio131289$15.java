/*
 * Listener for a MetadataTask lookup on one item. A result goes to radio.showTrackInfo, and on
 * error status -3 or -1 the HTML is kept in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio131289$15 implements MetadataTask.ResultListener {
	final Radio131289 radio;
	final AudioItem item;
	Radio131289$15(Radio131289 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	@Override public final void onError(String html, int errorStatus) {
		if (errorStatus == -3 || errorStatus == -1) {
			radio.lastBadHtml = html;
		}
	}
	
	@Override public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
