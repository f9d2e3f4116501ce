/*
 * Receives metadata lookup results for one audio item on behalf of the activity. Results go to its
 * showTrackInfo, and some errors save their text in lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class ArtworkResultListener implements MetadataTask.ResultListener {

    private final Radio131156 activity;
    private final AudioItem item;

    ArtworkResultListener(Radio131156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String error, int httpResponseCode) {
        // Only codes -3 and -1 store the error text. Any other code is dropped without effect.
        if (httpResponseCode == -3 ||
            httpResponseCode == -1) {
            this.activity.lastBadHtml = error;
        }
    }

    @Override
	public final void onResult(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }

}
