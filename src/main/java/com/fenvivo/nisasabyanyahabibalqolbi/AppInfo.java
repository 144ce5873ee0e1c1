package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;

/** The app's name, for the share text. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return id != 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
