/*
 * Receives the metadata lookup outcome for one audio item on behalf of Radio131382: a result opens
 * that item's track info dialog, and errors with codes -3 or -1 keep their text in lastBadHtml,
 * while other codes are ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio131382$15 implements MetadataTask.ResultListener {
    final /* synthetic */ Radio131382 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131382$15(final Radio131382 radio131382, final AudioItem val$item) {
        this.this$0 = radio131382;
        this.val$item = val$item;
    }

    @Override
    public final void onError(String s, int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackMetadata) {
        this.this$0.showTrackInfoDialog(this.val$item, trackMetadata);
    }
}
