/*
 * Receives the outcome of a metadata lookup for one AudioItem. A result is passed with that item
 * to the outer Radio131364's showTrackInfo, and only certain error codes leave any trace.
 */
package net.mivorio.dev260045.app515450;

    final class Radio131364$15 implements MetadataTask.ResultListener {
    
        Radio131364$15(Radio131364 radio131364, AudioItem audioitem) {
            outer = radio131364;
            item = audioitem;
        }
    
        @Override
        public final void onError(String failureMessage, int errorCode) {
            // Only error codes -3 and -1 keep the failure message in lastBad7Html. Any other code
            // is ignored.
            if (errorCode == -3 || errorCode == -1) {
                outer.lastBad7Html = failureMessage;
                return;
            }
            return;
        }
    
        @Override
        public final void onResult(TrackInfo2 info) {
            outer.showTrackInfo(item, info);
        }

        final Radio131364 outer;
        final AudioItem item;

    }
