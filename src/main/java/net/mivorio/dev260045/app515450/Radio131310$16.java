/*
 * Turns a track-info result into the activity's dialog state. It removes dialog 3, clears the
 * pending task and item, and takes the title and description from the item and the artist, album
 * and year from the result. It then resets the scroll position, marks the info as showing and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app515450;

        final class Radio131310$16
            implements TrackInfoCallback
        {

            final Radio131310 activity;
final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo)
            {
                activity.removeDialog(3);
                activity.pendingInfoTask = null;
                activity.pendingItem = null;
                activity.trackInfoTitle = item.title;
                // A null result blanks these three fields, so values left over from an earlier
                // track are cleared.
                if(trackInfo != null)
                {
                    activity.trackInfoArtist = trackInfo.artist;
                    activity.trackInfoAlbum = trackInfo.album;
                    activity.trackInfoYear = trackInfo.year;
                } else
                {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                // The shoutcast field is always emptied, since this callback has no value for it.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.trackInfoShowing = true;
                activity.showDialog(2);
            }

            Radio131310$16(Radio131310 activity, AudioItem item)
            {
                this.activity = activity;this.item = item;
            }
        }
