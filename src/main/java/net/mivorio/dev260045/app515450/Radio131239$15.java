package net.mivorio.dev260045.app515450;

final class Radio131239$15 implements MetadataTask.ResultListener {
    final Radio131239 this$0;
    final AudioItem val$audioItem;

    Radio131239$15(Radio131239 radio, AudioItem audioItem) {
        this.val$audioItem = audioItem;
        this.this$0 = radio;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Passes the status on to the owning activity together with the audio item captured
        // at construction.
        this.this$0.showTrackInfo(this.val$audioItem, result);
    }

    @Override
    public final void onError(String trackDetails, int buttonId) {
        // Codes -3 and -1 both keep trackDetails in lastBadHtml; any other code leaves it
        // unchanged.
        switch(buttonId) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = trackDetails;
                return;
            default:
                return;
        }
    }
}
