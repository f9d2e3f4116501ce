/*
 * Runnable that shows dialog 2 for the item without looking up metadata, clearing radio's pending
 * task state and resetting the stored scroll position to 0.
 */
package net.mivorio.dev260045.app515450;

final class Radio131217$17 implements Runnable
{

    public void run()
    {
        // Dialog 3 is removed before dialog 2 is shown. Only the title and description appear.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // Every track-info field on radio is reset, since values from an earlier item would
        // otherwise remain.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio131217 radio;
    final AudioItem item;

    Radio131217$17(Radio131217 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
