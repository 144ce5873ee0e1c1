package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a toast that the track info
 * could not be fetched.
 */
final class ErrorRunnable implements Runnable {

    private final Audio320334 outer;

    ErrorRunnable(Audio320334 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it doesn't stay open once the toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
