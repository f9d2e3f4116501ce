/*
 * Ends a pending track info request for one AudioItem and opens dialog 2 showing only the item's
 * title and description, with the other fields emptied and the scroll position reset.
 */
package net.mivorio.dev260045.app515450;

final class Radio131142$17 implements Runnable
{
    Radio131142$17(Radio131142 radio131142, AudioItem audioitem)
    {
        radio = radio131142;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio131142 radio;
}
