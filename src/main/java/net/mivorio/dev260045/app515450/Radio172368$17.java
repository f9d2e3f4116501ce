package net.mivorio.dev260045.app515450;

final class Radio172368$17 implements Runnable {
    final Radio172368 owner;
    final AudioItem item;

    Radio172368$17(Radio172368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio172368.access$5300(this.owner);
        Radio172368.access$5500(this.owner);
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled.
        this.owner.trackTitle = this.item.title;
        // No track info is available on this path, so every field except title and URL is cleared
        // to an empty string.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackUrl = this.item.url;
        Radio172368.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
