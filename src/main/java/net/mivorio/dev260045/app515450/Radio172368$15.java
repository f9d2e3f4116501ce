/*
 * Forwards a metadata result for its item to the owner's showTrackInfo. On error codes -3 or -1 it
 * stores the message in the owner's lastBad7Html; other codes are ignored.
 */
package net.mivorio.dev260045.app515450;

final class Radio172368$15 implements MetadataTask.ResultListener {
    final Radio172368 owner;
    final AudioItem item;

    Radio172368$15(Radio172368 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1) {
            this.owner.lastBad7Html = message;
        }

    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
}
