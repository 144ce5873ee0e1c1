/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string resource.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio268462$19 implements Runnable {

    final Audio268462 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Toast.makeText(
                this$0,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

    Audio268462$19(Audio268462 activity) {

        this.this$0 = activity;

    }
}
