/*
 * Handles the result of a metadata lookup for the captured now-playing item: a result is passed to
 * Radio131343.showTrackInfo, and for error codes -3 and -1 the returned string is kept in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

/*package*/ final class Radio131343$15 implements MetadataTask.ResultListener {

    final net.mivorio.dev260045.app515450.Radio131343 this$0;
    final net.mivorio.dev260045.app515450.AudioItem val$nowPlayingItem;

    Radio131343$15(net.mivorio.dev260045.app515450.Radio131343 radio, net.mivorio.dev260045.app515450.AudioItem nowPlayingItem) {
        this$0 = radio;
        val$nowPlayingItem = nowPlayingItem;
    }

    @Override
    public final void onError(String result, int resultStatus) {

        // Only codes -3 and -1 keep the result text; every other error code is ignored.
        switch (resultStatus) {
            case -3:
            case -1: {
                this$0.lastBadHtml = result;
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public final void onResult(net.mivorio.dev260045.app515450.TrackInfo2 trackInfo) {

        this$0.showTrackInfo(val$nowPlayingItem, trackInfo);
    }
}
