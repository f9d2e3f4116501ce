/*
 * Once TrackInfo arrives, fills the owning Radio131253's track-info fields for one AudioItem, then
 * closes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131253$16
    implements TrackInfoCallback
  {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
      radio.removeDialog(3);
      // Clearing trackInfoTask and gettingTrackItem marks the lookup as finished.
      radio.trackInfoTask = null;
      radio.gettingTrackItem = null;
      radio.trackInfoTitle = item.title;
      // A null TrackInfo leaves album, artist and year empty, while title and description still
      // come from the item.
      if (trackinfo != null)
      {
        radio.trackInfoAlbum = trackinfo.album;
        radio.trackInfoArtist = trackinfo.artist;
        radio.trackInfoYear = trackinfo.year;
      } else
      {
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
      }
      // The station status is always cleared; TrackInfo does not supply one here.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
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
