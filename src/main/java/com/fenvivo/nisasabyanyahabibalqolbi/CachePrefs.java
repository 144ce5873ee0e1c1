package com.fenvivo.nisasabyanyahabibalqolbi;

/** The app's own cache settings; no screen changes them. */
public final class CachePrefs {
    private CachePrefs() {
    }

    /** Downloaded audio is kept in the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued items are downloaded. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
