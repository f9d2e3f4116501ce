/*
 * Relays a metadata task's outcome for one audio item to the owning Radio131315: a result is shown
 * for that item, and some errors keep their text.
 */
package net.mivorio.dev260045.app515450;

final class Radio131315$15 implements MetadataTask.ResultListener
{

    final AudioItem val$item;
    final Radio131315 this$0;

    @Override
    public final void onError(String s, int i)
    {
        // Only these two error codes keep the response.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
            return;
        } else
        {
            // Other codes leave lastBadHtml holding its earlier value.
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    Radio131315$15(Radio131315 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
