/*
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio268464$19
  implements Runnable
{
  final Audio268464 owner;

  Audio268464$19(Audio268464 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    // close the "getting track info" progress dialog
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
