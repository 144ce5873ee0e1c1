/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info is unavailable.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio320316$19
	implements Runnable
{

    final Audio320316 owner;

    Audio320316$19(Audio320316 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
