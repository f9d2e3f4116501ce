/*
 * Passes a MetadataTask outcome to the held Radio131282: a result goes to fetchTrackInfo with the
 * stored AudioItem, and errors -3 or -1 store the string as lastUrl.
 */
package net.mivorio.dev260045.app515450;

final class RadioDialogListener implements MetadataTask.ResultListener {
    final Radio131282 this$0;
    final AudioItem val$curItem;

    RadioDialogListener(Radio131282 radio131282, AudioItem audioitem) {
        this$0 = radio131282;
        val$curItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored, leaving lastUrl unchanged.
        switch (i) {
        case -3:
        case -1:
            this$0.lastUrl = s;
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        this$0.fetchTrackInfo(val$curItem, trackinfo2);
    }
}
