package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

/**
 * A {@link Runnable} that displays a toast when an error
 * occurs trying to load track info.
 */
final class TrackInfoError implements Runnable {
    /** The owning activity. */
    final Audio320325 owner;

    /**
     * Constructor for a track info error {@link Runnable}.
     * @param audioActivity the owning activity
     */
    TrackInfoError (Audio320325 audioActivity) {
        owner = audioActivity;
    }

    /** Method invoked when a track info error occurs. */
    @Override
    public final void run () {
        // remove the pending dialog and show a toast
        owner.removeDialog (3);
        // The pending dialog is removed first so it does not stay open after the failure. The
        // activity is the toast's context.
        Toast.makeText (owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show ();
    }
}
