/*
 * Receives the outcome of a metadata lookup for one item. A result is passed to the activity's
 * showTrackInfo together with the stored item, and an error message is kept in lastBadHtml only
 * for codes -3 and -1.
 */
package net.mivorio.dev260045.app515450;

        final class Radio131310$15 implements MetadataTask.ResultListener
        {
            final Radio131310 activity;
final AudioItem item;
            Radio131310$15(Radio131310 activity, AudioItem item)
            {
                this.activity = activity;this.item = item;
            }

            @Override
            public final void onResult(TrackInfo2 trackInfo)
            {
                activity.showTrackInfo(item, trackInfo);
            }

            @Override
            public final void onError(String s, int i)
            {
                // The loop body returns on its first pass, so it acts as an if: any other code
                // leaves lastBadHtml unchanged.
                while(i != -3 && i != -1) 
                    return;
                activity.lastBadHtml = s;
            }
        }
