/*
 * Forwards a MetadataTask result for one AudioItem to the owner's loadTrackInfo; on error it only
 * keeps the returned HTML in owner.lastBadHtml.
 */
package net.mivorio.dev260045.app515450;

final class Radio227545ResultListener implements MetadataTask.ResultListener {
    final Radio227545 owner;
    final AudioItem item;

    Radio227545ResultListener(Radio227545 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errorStatus) {
        // Only statuses -3 and -1 store the HTML; any other error status leaves lastBadHtml
        // unchanged.
        switch (errorStatus) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.loadTrackInfo(item, result);
    }
}
