/*
 * Receives the metadata result for one audio item and passes it to the outer object's
 * showTrackInfo. Error statuses -1 and -3 store the returned HTML in lastBadHtml, and any other
 * status is ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio131267ArtworkResultListener implements MetadataTask.ResultListener {
    final Radio131267 outer;
    final AudioItem item;

    Radio131267ArtworkResultListener(Radio131267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        if (status != -3) {
            switch (status) {
                case -1:
                    outer.lastBadHtml = html;
                    break;
                default:
                    break;
            }
            return;
        }
        outer.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }
}
