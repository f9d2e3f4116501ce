/*
 * Opens dialog 2 for one AudioItem without looked-up details. Only the item's title and
 * description are filled, while artist, album, year and shoutcast are blanked, the scroll is reset
 * and dialog 3 and the pending item and task are cleared first.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131364$17 implements Runnable {
    
        Radio131364$17(Radio131364 radio131364, AudioItem audioitem) {
            outer = radio131364;
            item = audioitem;
        }
    
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.pendingItem = null;
            outer.pendingTask = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Radio131364 outer;
        final AudioItem item;

    }
