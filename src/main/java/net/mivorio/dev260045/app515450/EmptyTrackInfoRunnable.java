/*
 * Closes dialog 3 and opens dialog 2 on the owner with details taken only from the audio item: its
 * title and description, with artist, album, year and shoutcast cleared and scrolling reset.
 */
package net.mivorio.dev260045.app515450;

final class EmptyTrackInfoRunnable implements Runnable {
  final Radio131188 owner;
  final AudioItem item;

  EmptyTrackInfoRunnable(Radio131188 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.gettingTrackInfo = null;
    this.owner.pendingTask = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
