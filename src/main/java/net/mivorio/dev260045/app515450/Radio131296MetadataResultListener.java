/*
 * Receives a MetadataTask's outcome for one AudioItem. Error codes -3 and -1 store the returned
 * metadata in the radio's lastBadHtml, other codes are ignored, and a result is passed to
 * showTrackInfo together with the item.
 */
package net.mivorio.dev260045.app515450;

final class Radio131296MetadataResultListener implements net.mivorio.dev260045.app515450.MetadataTask.ResultListener {

	final Radio131296 radio;
	final AudioItem item;
	
	Radio131296MetadataResultListener(final Radio131296 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String metadata, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = metadata;
			break;
			
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 info2) {
		radio.showTrackInfo(item, info2);
	}

}
