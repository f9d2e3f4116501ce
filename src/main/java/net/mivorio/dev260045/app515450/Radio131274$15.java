/*
 * Receives metadata results for one captured AudioItem and passes a TrackInfo2 to
 * Radio131274.showTrackInfo.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131274$15 implements MetadataTask.ResultListener {

        final Radio131274 this$0;
        final AudioItem val$item;

        Radio131274$15(Radio131274 radio, AudioItem item)
        {
            this$0 = radio;
            val$item = item;
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the error string in lastBadHtml; other codes are ignored.
            if (i == -3 || i == -1)
            {
                this$0.lastBadHtml = s;
                return;
            }
        }

        @Override
        public final void onResult(TrackInfo2 trackinfo2)
        {
            this$0.showTrackInfo(val$item, trackinfo2);
        }
    }
