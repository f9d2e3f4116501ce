/*
 * Passes metadata task results to a Radio131336: a result is shown for the item captured at
 * construction, while error codes -3 and -1 store the returned html in radio.lastBadHtml and other
 * codes are ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio131336MetadataResultListener implements MetadataTask.ResultListener {

	final Radio131336 radio; final AudioItem item;
	Radio131336MetadataResultListener(Radio131336 fbc, AudioItem ai) {
		radio = fbc; item = ai;
	}
	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
	    	case -3:
	    	case -1:
	    		radio.lastBadHtml = html;
	    		break;
    	}
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
