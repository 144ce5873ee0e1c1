package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which isn't part of this build: no ad is fetched or shown, so the
 * screens' ad area stays hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void refresh() {
    }
}
