/*
 * Runs playlist jobs on the service's worker thread. LOAD reads a playlist file and keeps it only
 * if it is fresh enough. EXPAND builds a new playlist from four string-array resources on top of
 * the one in memory. SAVE writes the in-memory playlist to a file. LOAD and EXPAND store their
 * result in the static currentPlaylist, so EXPAND and SAVE work on whatever the last successful
 * LOAD or EXPAND, or setCurrentPlaylist, left there. Each job records its progress through
 * setStatus, which also persists it to shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read it from any context. Outcomes go out as
 * default-category broadcasts carrying the file name, playlist id or status name. A CANCEL is
 * handled on the main thread in onStartCommand, where it flags the running loader or expander.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268463_PlaylistManager extends IntentService {

    /** static */
    private static Playlist currentPlaylist;

    /** instance */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call and kept afterwards, so onDestroy and a
     * CANCEL reach the most recent loader. It is volatile so the main thread sees the object the
     * worker thread last assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew for each EXPAND that gets past its checks, and kept after it ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, here in onStartCommand. Once set, every later LOAD or EXPAND in this
     * service instance that passes its input checks reports a cancellation.
     */
    private volatile boolean cancelled;

    /** shared preferences */
    private static final String PREFS_NAME                      = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus name written by setStatus.
     */
    private static final String PREF_STATUS                     = "STATUS";

    /** default maximum age of a loaded playlist: one day */
    private static final long DEFAULT_MAX_AGE_MILLISECS         = 86400000L;

    /** actions */
    private static final String ACTION_LOAD         = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND       = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE         = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL       = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.action.CANCEL";

    /** extra stuff */
    private static final String EXTRA_FILENAME                  = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                    = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID               = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";

    /** broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268463.PlaylistManager.broadcast.ERROR";


    public Audio268463_PlaylistManager() {
        super("Audio268463_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one savePlaylist created, so it is left
        // alone and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // loadPlaylist and onHandleIntent test isCancelled on the loader after load
                // returns, which is where this state takes effect.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // cancel expanding
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL has to act here, on the main thread, because onHandleIntent takes intents one
            // at a time and would only reach it after the running job ends. The intent still goes
            // to super and is queued, but onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoading reports true
                // for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final Intent broadcast = new Intent();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A missing or empty name ends with ERROR_LOADING. An empty name is still put in
                // the error broadcast; a null one is left out.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Checked after loadPlaylist, so a cancel that arrived during the load wins even
                // if a playlist was read. The expander test also catches one cancelled during an
                // earlier EXPAND.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result covers stale, missing and unreadable files. The NOT_LOADED
                // broadcast carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                // receivers can tell these cases apart.
                if (playlist != null) {

                    if (playlist != null) {
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // On success the status stays FRESH, as loadPlaylist set it; no separate
                        // loaded status is written.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // EXPAND needs a playlist already in memory. Without one it ends with
                // ERROR_EXPANDING and a broadcast with neither file name nor id.
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    final Intent broadcast = new Intent();
                    // All four resource ids must be supplied, because the default 0 is not a valid
                    // resource id for getStringArray.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test when the flag is true; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveIt = (!"".equals(savedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources r = getResources();
                        if (r != null) {

                            // create Expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] filesArray = r.getStringArray(filesArrayId);
                                final String[] titlesArray = r.getStringArray(titlesArrayId);
                                final String[] descriptionsArray = r.getStringArray(descriptionsArrayId);
                                final String[] trackTypesArray = r.getStringArray(trackTypesArrayId);

                                // set some more members from the current playlist
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.history = playlist.history;

                                // expand the playlist
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel that landed during expand discards the result, even if one was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED,
                        // then SAVED or an ERROR_SAVING error, while the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(expandedPlaylist, savedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no playlist in memory or no file name, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }
        }
    }

    /**
     * Get the static instance.
     *
     * @return a Playlist or null
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it is shared by every instance of this service in the process
        // and is not persisted.
        return currentPlaylist;
    }

    /**
     * Set the static instance.
     *
     * @param p playlist
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Get the status of the current playlist processing from the Shared Preferences.
     *
     * @param context
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. This is the same preferences file setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // With no stored value the result stays UNKNOWN. A stored name written by setStatus
            // maps back through valueOf.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * See if the process is currently Loading.
     *
     * @param context
     * @return true if it is Loading or Expanding
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        // This reads the persisted status, which keeps its last value until the next setStatus.
        // After an expansion finishes it reads EXPANDED, so this returns false.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * See if the process is currently Expanding.
     *
     * @param context
     * @return true if it is Expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * See if the process is currently Saving.
     *
     * @param context
     * @return true it it is Saving or Expanding
     */
    static boolean isSaving(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Load and initialize the playlist from a file.
     *
     * @param fileName full filename
     * @param maxAge maximum age to be considered fresh in milliseconds
     * @return a Playlist
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;

        // A fresh loader per call, stored in the field so a CANCEL or onDestroy can cancel it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            PlaylistStatus status = null;
            try {
                // check the file date to see if it's "fresh"
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasError()) {
                    // A cancel returns without setStatus, so the status stays LOADING as set by
                    // the caller; a failed load sets ERROR_LOADING.
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: with the default maxAge of 86400000 ms, a timestamp 90000000 ms before
                // now gives an age over the limit, so the result is STALE and null is returned.
                final long age = now - loader.timestamp;
                boolean fresh = false;
                // A maxAge of zero or less turns the age check off. A timestamp later than now
                // gives a negative age and counts as stale.
                if (maxAge <= 0) {
                    fresh = true;
                } else if (age >= 0 && age <= maxAge) {
                    fresh = true;
                }
                // Only a fresh file is actually read; a stale one returns null without calling
                // readPlaylist.
                if (fresh) {
                    result = loader.readPlaylist(this);
                    status = PlaylistStatus.FRESH;
                } else {
                    status = PlaylistStatus.STALE;
                }
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // One status is written here for the fresh, stale, not-found and I/O-error cases. The
            // early return above skips it.
            setStatus(status);
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean status = false;

        // A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy's SAVING check keeps this loader from
            // being cancelled mid-save.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    // Set only once save returns without an exception.
                    status = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both invalid input and an IOException end here, with ERROR_SAVING and an error broadcast
        // that carries the file name when it is not null.
        if (!status) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field comes first, and commit writes the preferences synchronously, so the new
        // status is stored before any broadcast that follows.
        this.status = status;

        // save the status in our shared preferences, so other can get it
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so each caller runs setStatus before calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
