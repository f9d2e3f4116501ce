/*
 * Fills the track fields as Radio131149$16 does for a null result: title and description come from
 * the item and all other fields are blank, then dialog 3 gives way to dialog 2.
 */
package net.mivorio.dev260045.app515450;

final class Radio131149$17 implements Runnable
{

    final Radio131149 outer2;
    final AudioItem item;

    Radio131149$17(Radio131149 radio131149, AudioItem audioitem)
    {
        outer2 = radio131149;
        item = audioitem;
    }

	@Override
	public final void run()
	{
        outer2.removeDialog(3);
		outer2.trackInfoTask = null;
		outer2.trackInfoItem = null;
		outer2.trackTitle = item.title;
		outer2.trackArtist = "";
		outer2.trackAlbum = "";
		outer2.trackYear = "";
		outer2.trackShoutcast = "";
		outer2.trackDescription = item.description;
		outer2.infoScrollY = 0;
		outer2.showingTrackInfo = true;
		outer2.showDialog(2);
	}
}
