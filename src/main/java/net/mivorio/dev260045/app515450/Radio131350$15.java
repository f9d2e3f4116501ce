/*
 * Receives the outcome of a metadata lookup for one AudioItem on behalf of a Radio131350: a result
 * is handed to radio.showTrackInfo together with the item, and only error codes -1 and -3 have any
 * effect.
 */
package net.mivorio.dev260045.app515450;

final class Radio131350$15 implements MetadataTask.ResultListener {

    final AudioItem item;
    final Radio131350 radio;

    Radio131350$15(Radio131350 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Codes -1 and -3 record the stream id in lastHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String streamId, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                radio.lastHtml = streamId;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }
}
