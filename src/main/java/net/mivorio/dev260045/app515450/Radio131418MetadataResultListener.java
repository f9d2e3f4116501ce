/*
 * Passes metadata results for one AudioItem to the owning Radio131418: success shows track info,
 * and some errors keep the returned HTML.
 */
package net.mivorio.dev260045.app515450;

final class Radio131418MetadataResultListener implements MetadataTask.ResultListener {

    final Radio131418 Owner;
    final AudioItem item;

    Radio131418MetadataResultListener(Radio131418 activity, AudioItem item) {
        this.Owner = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int contentLength) {
        // Only lengths -1 and -3 store the HTML; other error codes are ignored.
        if (contentLength == -1 || contentLength == -3) {
            this.Owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.Owner.showTrackInfo(this.item, info);
    }

}
