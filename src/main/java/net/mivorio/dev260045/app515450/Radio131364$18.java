/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. Toast.makeText
 * uses the outer Radio131364 as its Context.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

    final class Radio131364$18 implements Runnable {
    
        Radio131364$18(Radio131364 radio131364) {
            outer = radio131364;
        }
    
        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Radio131364 outer;

    }
