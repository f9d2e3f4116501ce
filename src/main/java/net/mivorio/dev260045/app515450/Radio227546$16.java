/*
 * Callback for a finished track info lookup on the captured AudioItem; it fills the Radio227546
 * info fields from the result and the item, then marks track info as showing.
 */
package net.mivorio.dev260045.app515450;

final class Radio227546$16
	implements TrackInfoCallback
{
	private final Radio227546 radio;
	private final AudioItem item;

	Radio227546$16(Radio227546 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Closes dialog 3 and clears the lookup before showing dialog 2 with the loaded
		// details.
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingItem = null;
		this.radio.infoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so that no earlier values remain.
		if (trackInfo != null)
		{
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoYear = trackInfo.year;
		}
		else
		{
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.infoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
