package net.mivorio.dev260045.app515450;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio131267 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio131267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The old dialog and the pending lookup are cleared before the fields are filled and
        // dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
        }
        // Always blanked, whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.resetDialogState();
        outer.showDialog(2);
    }
}
