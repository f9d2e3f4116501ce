/*
 * Opens dialog 2 for one item with just its title and description, blanking the tag fields as
 * Radio131315$16 does for null tags, after dropping dialog 3 and the pending task.
 */
package net.mivorio.dev260045.app515450;

final class Radio131315$17 implements Runnable
{

    final AudioItem val$item;
    final Radio131315 this$0;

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
        // Each shown item starts scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio131315$17(Radio131315 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
