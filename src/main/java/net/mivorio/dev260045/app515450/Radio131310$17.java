/*
 * Performs the same switch from dialog 3 to dialog 2 as the track-info callback, but with no
 * looked-up info. Artist, album, year and the shoutcast field are blanked, and only the item's
 * title and description are filled in before dialog 2 opens at the top.
 */
package net.mivorio.dev260045.app515450;

        final class Radio131310$17
            implements Runnable
        {

            final Radio131310 activity;
final AudioItem item;

@Override
public final void run()
            {
                activity.removeDialog(3);
                activity.pendingInfoTask = null;
                activity.pendingItem = null;
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.trackInfoShowing = true;
                activity.showDialog(2);
            }

            Radio131310$17(Radio131310 activity, AudioItem item)
            {
                this.activity = activity;this.item = item;
            }
        }
