/*
 * Opens dialog 2 for the captured AudioItem without lookup data: it removes dialog 3, clears the
 * pending request and blanks artist, album, year and shoutcast fields. Only the item's title and
 * description are shown.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131274$17
        implements Runnable
    {
        final Radio131274 this$0;
        final AudioItem val$item;

        Radio131274$17(Radio131274 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.trackInfoTask = null;
            this$0.gettingTrackInfoItem = null;
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
