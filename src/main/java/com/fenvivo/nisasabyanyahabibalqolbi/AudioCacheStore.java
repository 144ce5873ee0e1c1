/*
 * Contract for per-URL cache state, implemented by AudioCacheMap. Setters record progress, status,
 * file path and the cached flag for a key, and getters read them back.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

/** A store of cache items, keyed by their source URL. */
public interface AudioCacheStore {
    interface CacheListener {
        /**
         * AudioCacheMap calls this after each setStatus, with the key and the new state.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String key);

    void setListener(CacheListener listener);

    String getCacheDirectory();

    void setProgress(String fileName, int progress);

    void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setFilePath(String fileName, String filePath);

    void setCached(String fileName, boolean cached);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheState getStatus(String key);

    String getFilePath(String key);

    String getSourceUrl(String fileName);

    String createFilePath(String fileName);
}
