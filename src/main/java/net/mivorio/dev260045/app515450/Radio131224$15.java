package net.mivorio.dev260045.app515450;

final class Radio131224$15 implements MetadataTask.ResultListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$15(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 store the message. Other types leave lastBadHtml as it was,
        // so an earlier message stays.
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = errorMsg;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.this$0.showTrackInfo(this.val$a, info);
    }
}
