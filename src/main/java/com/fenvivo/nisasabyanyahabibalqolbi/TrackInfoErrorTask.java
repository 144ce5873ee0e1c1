/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as context.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio268463 owner;

    TrackInfoErrorTask(Audio268463 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
