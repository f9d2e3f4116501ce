/*
 * Runnable that shows track info for one audio item with no lookup result. It removes dialog 3,
 * clears the pending task and item, and takes title and description from the item. It then blanks
 * artist, album, year and shoutcast, resets scrolling and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131411$17
    implements Runnable
{

    final Radio131411 radio;
    final AudioItem val$item;

    Radio131411$17(Radio131411 r, AudioItem audioitem)
    {
        radio = r;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = val$item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
