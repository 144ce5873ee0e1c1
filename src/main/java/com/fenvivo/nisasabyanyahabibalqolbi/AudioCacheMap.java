/*
 * Keeps cache state per source URL in insertion order. Any setter creates an entry for a new key,
 * while getters answer unknown keys with CacheItem.empty() and add nothing. Map reads and writes
 * lock on this object. To travel to the saver and back from the loader, the map becomes a parcel:
 * a count, then each entry's key, cached flag, state name, file path and progress, and CREATOR
 * reads them in that order.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: an item per URL. It travels to the saver and back from the loader as
 * a parcel. Its files go under the app's cache directory, which Android gives as java.io.tmpdir.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The listener is not written to the parcel, so a map rebuilt by CREATOR starts with none.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Gets or creates an entry, so after any setter hasItem is true for that key. Callers hold the
     * lock, except CREATOR, which works on a map nobody else has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        // This only builds the path; the directory is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheState status) {
        // The lock covers only the write, so the listener is called without holding it.
        synchronized (this) {
            item(fileName).state = status;
        }
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fileName, String filePath) {
        item(fileName).filePath = filePath;
    }

    @Override
    public synchronized void setCached(String fileName, boolean cached) {
        item(fileName).cached = cached;
    }

    @Override
    public synchronized boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getCacheItem(fileName).cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    @Override
    public String getSourceUrl(String fileName) {
        // Keys are the source URLs themselves, so a known key comes back as is and an unknown one
        // gives an empty string.
        return hasItem(fileName) ? fileName : "";
    }

    /** A fresh file for the URL in the cache directory, keeping its extension. */
    @Override
    public String createFilePath(String fileName) {
        // For a URL ending in /song.mp3, the last segment is song.mp3 and the result is the cache
        // directory plus a random UUID and .mp3. With no path segment or no dot, the name is the
        // bare UUID.
        String last = Uri.parse(fileName).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        return new File(getCacheDirectory(), UUID.randomUUID()
                + (dot >= 0 ? last.substring(dot) : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeInt(entry.getValue().cached ? 1 : 0);
            // The state is stored by name, so renaming or removing a CacheState constant makes
            // valueOf in CREATOR throw on files written earlier.
            out.writeString(entry.getValue().state.name());
            out.writeString(entry.getValue().filePath);
            out.writeInt(entry.getValue().progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
