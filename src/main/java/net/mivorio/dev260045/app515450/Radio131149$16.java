/*
 * Handles the track-info callback for one AudioItem: it removes dialog 3, clears the pending task,
 * fills the Radio131149 track fields from the result, resets scrolling and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131149$16 implements TrackInfoCallback
{

    final Radio131149 outer2;
    final AudioItem item;

    Radio131149$16(Radio131149 radio131149, AudioItem audioitem)
    {
        outer2 = radio131149;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        outer2.removeDialog(3);
		outer2.trackInfoTask = null;
		outer2.trackInfoItem = null;
		outer2.trackTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled and
		// every other track field blank.
		if(trackinfo != null)
		{
			outer2.trackArtist = trackinfo.artist;
			outer2.trackAlbum = trackinfo.album;
			outer2.trackYear = trackinfo.year;
		} else
		{
			outer2.trackArtist = "";
			outer2.trackAlbum = "";
			outer2.trackYear = "";
		}
		outer2.trackShoutcast = "";
		outer2.trackDescription = item.description;
		outer2.infoScrollY = 0;
		outer2.showingTrackInfo = true;
		outer2.showDialog(2);
	}
}
