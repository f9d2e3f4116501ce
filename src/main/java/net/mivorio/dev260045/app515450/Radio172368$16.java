package net.mivorio.dev260045.app515450;

final class Radio172368$16 implements TrackInfoCallback {
    final Radio172368 owner;
    final AudioItem item;

    Radio172368$16(Radio172368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio172368.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null.
        if(trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }

        this.owner.trackComment = "";
        // Title and URL always come from the item, whatever trackInfo holds.
        this.owner.trackUrl = this.item.url;
        Radio172368.access$5000(this.owner);
        // Set before access$5500 and showDialog(2) run.
        this.owner.showingTrackInfo = true;
        Radio172368.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
