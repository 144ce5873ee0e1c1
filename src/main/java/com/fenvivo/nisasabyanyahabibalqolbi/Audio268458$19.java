/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio268458$19 implements Runnable {
    final Audio268458 audio;

    Audio268458$19(Audio268458 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            1
        ).show();
    }
}
