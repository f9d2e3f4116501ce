/*
 * Receives the result of a metadata task for one AudioItem and hands it to the Radio131149
 * instance it was created with.
 */
package net.mivorio.dev260045.app515450;

final class Radio131149$15
    implements MetadataTask.ResultListener
{

        @Override
        public final void onError(String s, int i)
        {
            // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is dropped.
            if(i != -3 && i != -1)
            {
                return;
            }
            outer.lastBadHtml = s;
        }

        @Override
        public final void onResult(TrackInfo2 trackinfo2)
        {
            outer.showTrackInfo(item, trackinfo2);
        }

    final Radio131149 outer;
    final AudioItem item;

    Radio131149$15(Radio131149 radio131149, AudioItem audioitem)
    {
        outer = radio131149;
        item = audioitem;
    }
}
