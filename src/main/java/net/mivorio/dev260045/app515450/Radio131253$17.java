package net.mivorio.dev260045.app515450;

  final class Radio131253$17
    implements Runnable
  {

    @Override
    public final void run()
    {
      // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are set.
      radio.removeDialog(3);
      Radio131253.access$5300(radio);
      Radio131253.access$5500(radio);
      radio.trackTitle = item.title;
      // No lookup result is available, so only the item's title and description are filled.
      radio.trackAlbum = "";
      radio.trackArtist = "";
      radio.trackYear = "";
      radio.trackGenre = "";
      radio.trackDescription = item.description;
      Radio131253.access$5000(radio);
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
