package net.mivorio.dev260045.app515450;

final class Radio131224$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Radio131224 this$0;

    Radio131224$16(Radio131224 radio131224, AudioItem audioItem) {
        this.this$0 = radio131224;
        this.val$a = audioItem;
    }

    /**
     * Fills the info fields for the bound item, then removes dialog 3 and shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Radio131224.access$5300(this.this$0);
        this.this$0.infoUrl = this.val$a.url;
        if (info != null) {
            this.this$0.infoTitle = info.title;
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
        } else {
            this.this$0.infoAlbum = "";
            this.this$0.infoArtist = "";
            this.this$0.infoTitle = "";
        }
        // Details are always reset. The description comes from the item, not from the track info.
        this.this$0.infoDetails = "";
        this.this$0.infoDescription = this.val$a.description;
        Radio131224.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio131224.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
