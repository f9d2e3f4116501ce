/*
 * Forwards the outcome of a metadata lookup for one audio item to the radio object: results are
 * shown, and some error responses are kept.
 */
package net.mivorio.dev260045.app515450;

final class MetadataResultListener implements net.mivorio.dev260045.app515450.MetadataTask.ResultListener
{
    final Radio131165 outer;
    final AudioItem item;

    MetadataResultListener(Radio131165 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 store the response text; any other error code is ignored.
        if ((code == -3) || (code == -1))
            outer.lastBadHtml = response;

    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        outer.showTrackInfo(this.item, info);
    }
}
