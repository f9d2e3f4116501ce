/*
 * Fills the outer Radio131364's track-info fields from one AudioItem and the TrackInfo it
 * receives. It then closes dialog 3, clears the pending item and task, resets the scroll position
 * and opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131364$16 implements TrackInfoCallback {
    
        Radio131364$16(Radio131364 radio131364, AudioItem audioitem) {
            outer = radio131364;
            item = audioitem;
        }
    
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.pendingTask = null;
            outer.trackInfoTitle = item.title;
            // A null TrackInfo blanks artist, album and year, so dialog 2 shows no values left
            // over from an earlier item.
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Radio131364 outer;
        final AudioItem item;

    }
