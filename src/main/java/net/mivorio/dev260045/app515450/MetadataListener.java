/*
 * Hands the metadata lookup result for one audio item to the owner's startTrackInfo.
 */
package net.mivorio.dev260045.app515450;

final class MetadataListener implements MetadataTask.ResultListener {
  final Radio131173 owner;
  final AudioItem item;

  MetadataListener(Radio131173 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String response, int code) {
    switch (code) {
      // Codes -3 and -1 fall through to keep the response in lastBadHtml; any other code is
      // ignored.
      case -3:
      case -1:
        this.owner.lastBadHtml = response;
      default:
        return;
    }
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    this.owner.startTrackInfo(this.item, info);
  }
}
