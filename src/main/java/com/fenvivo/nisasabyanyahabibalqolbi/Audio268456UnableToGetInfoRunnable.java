/*
 * Drops dialog id 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the context.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.widget.Toast;

        final class Audio268456UnableToGetInfoRunnable implements Runnable {
            final Audio268456 owner;

            Audio268456UnableToGetInfoRunnable(final Audio268456 owner) {
                this.owner = owner;
            }

            @Override
            public final void run() {
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
