package net.mivorio.dev260045.app515450;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio131267 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio131267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        // Dialog state is reset here before the fields are set, while TrackInfoLoadedCallback
        // resets it after.
        outer.resetDialogState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
