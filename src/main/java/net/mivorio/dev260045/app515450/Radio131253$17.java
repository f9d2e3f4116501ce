/*
 * Shows track info for one AudioItem using only its title and description, with album, artist,
 * year and station fields blank, in the same steps as the TrackInfo callback.
 */
package net.mivorio.dev260045.app515450;

  final class Radio131253$17
    implements Runnable
  {

    @Override
    public final void run()
    {
      radio.removeDialog(3);
      // Clears the pending lookup before dialog 2 opens.
      radio.trackInfoTask = null;
      radio.gettingTrackItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoAlbum = "";
      radio.trackInfoArtist = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }

    final Radio131253 radio;
    final AudioItem item;

    Radio131253$17(Radio131253 radio, AudioItem item)
    {
        this.radio = radio;
      this.item = item;
    }
  }
