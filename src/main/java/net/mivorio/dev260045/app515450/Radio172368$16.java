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
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever trackInfo holds.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
