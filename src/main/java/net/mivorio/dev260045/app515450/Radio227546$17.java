/*
 * Runnable that closes dialog 3 and clears the pending lookup, then opens dialog 2 for the
 * captured AudioItem with only its title and description and every other info field blanked.
 */
package net.mivorio.dev260045.app515450;

final class Radio227546$17
	implements Runnable
{
	private final Radio227546 radio;
	private final AudioItem item;

	Radio227546$17(Radio227546 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingItem = null;
		this.radio.infoTitle = this.item.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.infoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
