package net.mivorio.dev260045.app515450;

// Fills the track info dialog once track details have arrived
final class Radio172369$16 implements TrackInfoCallback {
    final Radio172369 this0;
    final AudioItem val$item;

    Radio172369$16(Radio172369 radio172369, AudioItem audioItem) {
        this.this0 = radio172369;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed and the lookup cleared before the fields are set and dialog 2 is shown.
        this.this0.removeDialog(3);
        this.this0.metadataTask = null;
        this.this0.pendingTrackItem = null;
        this.this0.trackTitle = this.val$item.title;
        if (result != null) {
            this.this0.trackArtist = result.artist;
            this.this0.trackAlbum = result.album;
            this.this0.trackYear = result.year;
        } else {
            this.this0.trackArtist = "";
            this.this0.trackAlbum = "";
            this.this0.trackYear = "";
        }
        this.this0.trackShoutcast = "";
        this.this0.trackDescription = this.val$item.description;
        // The scroll position is reset only after every field is set.
        this.this0.trackInfoScrollY = 0;
        this.this0.showingTrackInfo = true;
        this.this0.showDialog(2);
    }
}
