/*
 * Fills the owner's track info fields from a TrackInfo result and the audio item, clears the
 * owner's pending task references, then closes dialog 3 and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class TrackInfoLoadListener implements TrackInfoCallback {
  final Radio131188 owner;
  final AudioItem item;

  TrackInfoLoadListener(Radio131188 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.gettingTrackInfo = null;
    this.owner.pendingTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty, the same as the item-only view.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
