package net.mivorio.dev260045.app515450;

final class Radio131253$16
    implements TrackInfoCallback
  {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
      // Dialog 3 is removed before dialog 2 is shown.
      radio.removeDialog(3);
      Radio131253.access$5300(radio);
      radio.trackTitle = item.title;
      // A null trackinfo leaves album, artist and year as empty strings, not null.
      if (trackinfo != null)
      {
        radio.trackAlbum = trackinfo.album;
        radio.trackArtist = trackinfo.artist;
        radio.trackYear = trackinfo.year;
      } else
      {
        radio.trackAlbum = "";
        radio.trackArtist = "";
        radio.trackYear = "";
      }
      // Genre is always cleared; TrackInfo does not supply one here.
      radio.trackGenre = "";
      radio.trackDescription = item.description;
      Radio131253.access$5000(radio);
      // Every track field is set before dialog 2 is shown.
      radio.showingTrackInfo = true;
      Radio131253.access$5500(radio);
      radio.showDialog(2);
    }

    final Radio131253 radio;
    final AudioItem item;

    Radio131253$16(Radio131253 radio, AudioItem item)
    {
        this.radio = radio;
      this.item = item;
    }
  }
