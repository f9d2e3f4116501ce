package net.mivorio.dev260045.app515450;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio131418 Owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio131418 activity, AudioItem item) {
        this.Owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.Owner.removeDialog(3);
        // The old update task is cancelled before a new one is created, so only one runs.
        this.Owner.cancelTrackInfoUiUpdateTask();
        this.Owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.Owner.trackInfoArtist = info.artist;
            this.Owner.trackInfoAlbum = info.album;
            this.Owner.trackInfoYear = info.year;
        } else {
            // Without track info the fields become empty strings, not null.
            this.Owner.trackInfoArtist = "";
            this.Owner.trackInfoAlbum = "";
            this.Owner.trackInfoYear = "";
        }
        this.Owner.trackInfoShoutcast = "";
        this.Owner.trackInfoDescription = this.item.description;

        // The start time is recorded before the update task is created.
        this.Owner.recordTrackInfoStartTime();
        this.Owner.showingTrackInfo = true;
        this.Owner.createTrackInfoUiUpdateTask();

        this.Owner.showDialog(2);

    }

}
