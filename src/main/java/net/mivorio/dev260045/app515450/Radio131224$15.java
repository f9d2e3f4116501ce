package net.mivorio.dev260045.app515450;

final class Radio131224$15 implements MetadataTask.ResultListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$15(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    @Override
    public final void onFailure(String errorMsg, int errorType) {
        // Only error types -3 and -1 store the message. Other types leave metadataError as it was,
        // so an earlier message stays.
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.metadataError = errorMsg;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackMetadata info) {
        Radio131224.access$3100(this.this$0, this.val$a, info);
    }
}
