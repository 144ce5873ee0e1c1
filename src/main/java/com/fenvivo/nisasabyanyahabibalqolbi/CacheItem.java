/*
 * Holds one URL's cache record: a cached flag, a state that starts at NONE, a file path that
 * starts empty, and a progress count.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** What the audio cache knows of one URL. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
