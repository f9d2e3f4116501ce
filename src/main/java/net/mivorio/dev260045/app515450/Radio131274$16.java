/*
 * Takes track details for a captured AudioItem, removes dialog 3, clears the pending request
 * fields, fills the track info fields on Radio131274 and shows dialog 2.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131274$16 implements TrackInfoCallback
    {
        final Radio131274 this$0;
        final AudioItem val$item;

        Radio131274$16(Radio131274 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.trackInfoTask = null;
            this$0.gettingTrackInfoItem = null;
            this$0.trackInfoTitle = val$item.title;
            // A null result still opens the dialog, with artist, album and year left blank.
            if (trackinfo != null)
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The title and description always come from the item, not from the lookup result.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
