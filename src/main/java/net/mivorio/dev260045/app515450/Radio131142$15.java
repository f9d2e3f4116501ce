/*
 * Receives a MetadataTask result for one AudioItem and passes the track info to Radio131142,
 * keeping the returned text in lastHtml only for error codes -3 and -1.
 */
package net.mivorio.dev260045.app515450;

final class Radio131142$15 implements MetadataTask.ResultListener
{
    Radio131142$15(Radio131142 radio131142, AudioItem audioitem)
    {
        radio = radio131142;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        radio.lastHtml = s;
        return;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    final AudioItem item;
    final Radio131142 radio;
}
