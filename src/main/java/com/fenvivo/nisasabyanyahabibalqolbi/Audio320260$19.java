/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio320260$19 implements Runnable {
  final /* synthetic */ Audio320260 this$0;

  Audio320260$19(Audio320260 paramAudio320260) {
    this.this$0 = paramAudio320260;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
