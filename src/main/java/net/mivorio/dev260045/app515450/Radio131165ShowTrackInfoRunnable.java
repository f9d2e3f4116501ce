/*
 * Shows a track's info on the outer screen from the item alone. It fills the title and
 * description, blanks artist, album, year and shoutcast, clears the pending fetch and resets the
 * scroll.
 */
package net.mivorio.dev260045.app515450;

final class Radio131165ShowTrackInfoRunnable
  implements Runnable
{
  final Radio131165 outer;
  final AudioItem item;

  Radio131165ShowTrackInfoRunnable(Radio131165 radio, AudioItem audioItem)
  {
    this.outer = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
