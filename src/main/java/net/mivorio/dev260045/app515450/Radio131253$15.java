/*
 * Receives a MetadataTask outcome for one AudioItem: a result starts the track-info load on the
 * owning Radio131253, and some errors keep the returned text.
 */
package net.mivorio.dev260045.app515450;

  final class Radio131253$15
    implements MetadataTask.ResultListener
  {

    @Override
    public final void onError(String s, int i)
    {
      // Only codes -3 and -1 store the string in lastBadHtml; every other code is dropped.
      if (i != -3 && i != -1) {
        return;
      } else {
        radio.lastBadHtml = s;
        return;
      }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
      radio.startTrackInfoLoad(item, trackInfo2);
    }

    final Radio131253 radio;
    final AudioItem item;

      Radio131253$15(Radio131253 radio, AudioItem item)
      {
          this.radio = radio;
          this.item = item;
      }
  }
