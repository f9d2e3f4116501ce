package net.mivorio.dev260045.app515450;

    final class Radio131364$15 implements TrackInfoFetcher.ResultListener {
    
        Radio131364$15(Radio131364 radio131364, AudioItem audioitem) {
            outer = radio131364;
            item = audioitem;
        }
    
        @Override
        public final void onFailure(String failureMessage, int errorCode) {
            // Only error codes -3 and -1 keep the failure message in lastBadHtml. Any other code
            // is ignored.
            if (errorCode == -3 || errorCode == -1) {
                lastBadHtml = failureMessage;
                return;
            }
            return;
        }
    
        @Override
        public final void onSuccess(TrackInfo2 info) {
            // On success, the info is passed on together with the item captured at construction.
            Radio131364.access$3100(outer, item, info);
        }

        final Radio131364 outer;
        final AudioItem item;

    }
