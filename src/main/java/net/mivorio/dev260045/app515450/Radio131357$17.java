/*
 * Shows the track info dialog for one audio item from its title and description alone, blanking
 * artist, album, year and Shoutcast fields.
 */
package net.mivorio.dev260045.app515450;

final class Radio131357$17 implements Runnable {
    final Radio131357 radio;
    final AudioItem item;

	Radio131357$17(Radio131357 radio2, AudioItem audioItem){
        radio = radio2;
        item = audioItem;
    }
	
	@Override
    public void run()
    {
        radio.removeDialog(3);
        // The task and pending item are cleared so the lookup counts as finished.
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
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
	

}
