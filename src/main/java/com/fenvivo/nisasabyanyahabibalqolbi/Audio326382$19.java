/*
 * Runnable that removes dialog 3 on the activity and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio326382$19 implements Runnable {

    final Audio326382 activity;

    Audio326382$19(Audio326382 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
