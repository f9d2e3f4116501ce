/*
 * Receives a MetadataTask result for one AudioItem: a TrackInfo2 is passed to radio.showTrackInfo
 * together with that item, and some error codes keep the returned HTML in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio131195$15 implements MetadataTask.ResultListener {
    final Radio131195 radio;
    final AudioItem item;

    Radio131195$15(Radio131195 param, AudioItem param2) {
        radio = param;
        item = param2;
    }

    @Override
    public final void onError(String html, int httpCode) {
        // Codes -3 and -1 keep the HTML; -2 and any other code discard it.
        switch (httpCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
            case -2:
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
