/*
 * Ends a track-info lookup without a result by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text; it leaves the pending task and item as they are.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

        final class Radio131310$18
            implements Runnable
        {

            final Radio131310 activity;

@Override
public final void run()
            {
                // Dialog 3 is closed first.
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

            Radio131310$18(Radio131310 activity)
            {
                this.activity = activity;
            }
        }
