/*
 * Result listener for a MetadataTask that hands the TrackInfo2 for item on to
 * radio.startTrackInfo.
 */
package net.mivorio.dev260045.app515450;

final class Radio131173$15
    implements MetadataTask.ResultListener
{

    final Radio131173 radio;
    final AudioItem item;

    Radio131173$15(Radio131173 paramRadio, AudioItem paramAudioItem)
    {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackInfo2)
    {
        radio.startTrackInfo(item, paramTrackInfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message s as radio.lastBadHtml; any other code is
        // ignored.
        if (i != -3 && i != -1)
            return;
        radio.lastBadHtml = s;
    }
}
