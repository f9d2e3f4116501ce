/*
 * Forwards the metadata lookup result for one audio item to fetchTrackInfo on the outer object. On
 * error codes -3 or -1 it stores the returned HTML in lastBadHtml, and any other error code is
 * ignored.
 */
package net.mivorio.dev260045.app515450;

// Receives the metadata lookup result for an audio item
final class Radio172369$15 implements MetadataTask.ResultListener {
    final Radio172369 this0;
    final AudioItem val$item;

    Radio172369$15(Radio172369 radio172369, AudioItem audioItem) {
        this.this0 = radio172369;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.this0.fetchTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.this0.lastBadHtml = html;
        }
    }
}
