/*
 * Receives a metadata lookup result for one audio item: results go to the activity's
 * showTrackInfo, and error codes -3 and -1 store the returned html in the activity's lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio227547$15 implements MetadataTask.ResultListener {
    final Radio227547 activity;
    final AudioItem item;

    Radio227547$15(Radio227547 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Other error codes leave lastBadHtml as it was.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = html;
    }

    @Override
    public final void onResult(final TrackInfo2 info)
    {
        this.activity.showTrackInfo(this.item, info);
    }
}
