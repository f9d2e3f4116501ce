/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track info could not be
 * retrieved.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final MivorioActivity outer;

  UnableToGetTrackInfoRunnable(MivorioActivity radio)
  {
    this.outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
