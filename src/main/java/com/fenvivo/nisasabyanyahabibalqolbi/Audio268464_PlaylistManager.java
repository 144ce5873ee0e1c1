/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist and reports each outcome through broadcast
 * intents. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * answer from any ContextWrapper. EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist left
 * as current, and fail with ERROR_EXPANDING or ERROR_SAVING when nothing is there. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the running loader or expander instead of
 * waiting behind queued work.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are provided for controlling the playlist manager, and for broadcasting its status.
 */
public class Audio268464_PlaylistManager extends IntentService {

    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy read and cancel them on the main thread while onHandleIntent replaces them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast put its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by this
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives each service instance; returns null until a load, an expand
     * or setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails to open, is stale, or the file is missing or
     * unreadable. After a cancel the status is left as the caller set it; a failed open sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        Context ctx = Audio268464_PlaylistManager.this;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(ctx, filename);

                // A cancel flagged by onStartCommand returns null without touching status, leaving
                // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - loader.timestamp;
                // A maxAge of zero or less turns the check off; otherwise a timestamp in the
                // future (negative age) also counts as stale. Example: maxAge 500 and a file
                // stamped 1200 ms before now gives age 1200, so STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return  null;
                }

                // The playlist body is read only after the age check passes, so a stale file is
                // not parsed.
                playlist = loader.readPlaylist(ctx);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted STATUS key, so it reflects the last setStatus from any instance; an
     * absent key gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE intent will read.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails before any I/O with ERROR_SAVING and an ERROR broadcast that
        // carries the filename if one was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Context ctx = Audio268464_PlaylistManager.this;

        // Stored in the shared field so onDestroy can see it; onDestroy leaves the loader alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(ctx, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED goes out only when save returns without an IOException, and it
                // carries the filename.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString("STATUS", status.name());
                edt.commit();
            }
        }
    }

    /**
     * Receivers tell the kind of failure from the STATUS extra, so setStatus has to run before
     * this; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_name) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_name != null) {
            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlist_name);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, matching that an
     * expand may end in a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio268464_PlaylistManager() {
        super("Audio268464_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left running; otherwise a running or pending load is flagged
        // CANCELLED, which loadPlaylist checks once load returns.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                // Cancel loading
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Cancel expanding
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so isLoading is true for the whole request; MAX_AGE falls
                // back to 86400000 ms when the extra is absent.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSeconds = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked after loadPlaylist and overrides its result; an expander
                // still flagged from an earlier cancelled EXPAND also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The STATUS extra carries whatever status loadPlaylist left, such as NOT_FOUND,
                // STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can fetch it with
                    // getCurrentPlaylist; status stays FRESH.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_name = playlist.id;
                Playlist expanded = null;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException otherwise, including for the default 0.
                int files_id = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_id = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_id = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_id = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String [] files = res.getStringArray(files_id);
                            String [] titles = res.getStringArray(titles_id);
                            String [] descriptions = res.getStringArray(descriptions_id);
                            String [] track_types = res.getStringArray(track_types_id);

                            // Copy saved fields
                            expander.savedTime = playlist.savedTime;
                            expander.lastModified = playlist.lastModified;
                            expander.description = playlist.description;
                            expander.trackTypes = playlist.trackTypes;

                            expanded = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // expander.cancel from onStartCommand or onDestroy can land during expand; a
                // cancelled result is dropped instead of becoming current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_name);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // PLAYLIST_EXPANDED receivers can read it via getCurrentPlaylist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs only after EXPANDED is broadcast, moving status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_name);
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the task
        // already running; the intent still goes to super and later reaches onHandleIntent, which
        // ignores it.
        if (intent != null && "com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
