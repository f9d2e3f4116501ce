/*
 * Handles a metadata lookup for one audio item: a result goes to radio.showTrackInfo with that
 * item, and errors with code -1 or -3 store their text in radio.lastBadHtml, while other codes are
 * ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio131411$15 implements MetadataTask.ResultListener {
    final Radio131411 radio;
    final AudioItem val$item;

    Radio131411$15(Radio131411 r, AudioItem audioitem) {
        radio = r;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        radio.showTrackInfo(val$item, trackinfo2);
    }
}
