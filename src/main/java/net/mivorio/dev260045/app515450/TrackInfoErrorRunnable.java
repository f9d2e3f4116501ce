/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final MivorioActivity owner;

  TrackInfoErrorRunnable(MivorioActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
