package net.mivorio.dev260045.app515450;

final class Radio131239$15 implements TrackInfoDialog.ResultListener {
    final Radio131239 this$0;
    final AudioItem val$audioItem;

    Radio131239$15(Radio131239 radio, AudioItem audioItem) {
        this.val$audioItem = audioItem;
        this.this$0 = radio;
    }

    @Override
    public final void onDialogResult(TrackInfo2 result) {
        // Passes the dialog result on to the owning activity together with the audio item captured
        // at construction.
        Radio131239.access$3100(this.this$0, this.val$audioItem, result);
    }

    @Override
    public final void onDialogButton(String trackDetails, int buttonId) {
        // Buttons -3 and -1 both keep trackDetails in lastBadHtml; any other button leaves it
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
