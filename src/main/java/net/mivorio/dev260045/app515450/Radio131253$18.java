/*
 * Closes dialog 3 on the owning Radio131253 and shows a long toast saying that track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app515450;

import android.widget.Toast;

final class Radio131253$18
    implements Runnable
  {

    @Override
    public final void run()
    {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio131253 radio;

      Radio131253$18(Radio131253 radio)
      {
          this.radio = radio;
      }
  }
