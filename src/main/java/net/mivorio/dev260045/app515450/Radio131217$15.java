/*
 * Metadata callback that passes the fetched track info for item to radio.showTrackInfo, and on
 * codes -3 or -1 keeps the error string in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio131217$15 implements MetadataTask.ResultListener
{
    public void onResult(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    public void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio131217 radio;
    final AudioItem item;

    Radio131217$15(Radio131217 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
