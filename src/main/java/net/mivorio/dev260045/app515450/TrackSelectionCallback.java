/*
 * Routes metadata task results to the radio: a result goes to showTrackInfo, error codes -3 and -1
 * store the returned value in lastHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app515450;

final class TrackSelectionCallback implements MetadataTask.ResultListener {
	final Radio172367 radio;
	final AudioItem item;

	TrackSelectionCallback(final Radio172367 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String value, final int pperror) {
		switch (pperror) {
		case -3:
		case -1:
			radio.lastHtml = value;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 tix) {
		radio.showTrackInfo(item, tix);
	}
}
