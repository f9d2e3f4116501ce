/*
 * Forwards a MetadataTask result for one AudioItem to Radio131329's loadTrackInfo, and keeps the
 * HTML of errors with code -1 or -3 in lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio131329$15 implements MetadataTask.ResultListener {
    final Radio131329 radio;
    final AudioItem item;

    Radio131329$15(Radio131329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -1 || code == -3) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.radio.loadTrackInfo(this.item, trackInfo);
    }
}
