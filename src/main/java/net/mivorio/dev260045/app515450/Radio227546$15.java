/*
 * Metadata listener for one AudioItem: a result goes to Radio227546.showTrackInfo, error codes -3
 * and -1 keep the returned html in lastHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio227546$15
	implements MetadataTask.ResultListener
{
	private final Radio227546 radio;
	private final AudioItem item;

	Radio227546$15(Radio227546 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String html, int resultCode)
	{
		switch (resultCode)
		{
		case -3:
		case -1:
			this.radio.lastHtml = html;
			return;
		default:
			return;
		}
	}

	@Override
	public void onResult(TrackInfo2 trackInfo)
	{
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
