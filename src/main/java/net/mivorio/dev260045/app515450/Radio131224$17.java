package net.mivorio.dev260045.app515450;

final class Radio131224$17 implements Runnable {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$17(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio131224.access$5300(this.this$0);
        Radio131224.access$5500(this.this$0);
        this.this$0.infoUrl = this.val$a.url;
        this.this$0.infoAlbum = "";
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoDetails = "";
        this.this$0.infoDescription = this.val$a.description;
        Radio131224.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
