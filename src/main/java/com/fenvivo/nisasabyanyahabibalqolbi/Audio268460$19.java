/*
 * Closes dialog 3 and reports that track info is unavailable.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

final class Audio268460$19 implements Runnable {
	final Audio268460 this$0;

	Audio268460$19(Audio268460 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
