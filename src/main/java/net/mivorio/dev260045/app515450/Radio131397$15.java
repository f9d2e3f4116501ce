/*
 * Receives MetadataTask results for one audio item on behalf of Radio131397: a result is passed on
 * to onShoutcastStatus together with that item, and for error codes -3 and -1 the raw HTML is kept
 * in lastBadHtml while other codes are ignored.
 */
package net.mivorio.dev260045.app515450;

// Implements callback interface for MetadataTask
final class Radio131397$15 implements MetadataTask.ResultListener {
    final Radio131397 this$0;
    final AudioItem val$item;

    Radio131397$15(Radio131397 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String html, int message_id) {
        switch (message_id) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 track_info) {
        this$0.onShoutcastStatus(val$item, track_info);
    }
}
