/*
 * Returns STREAM for every context; no stored setting is read.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
