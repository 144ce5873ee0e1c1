/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome by a broadcast with the default category. The current playlist
 * lives in a static field, so an expand or save acts on whatever the last successful load or
 * expand left there. Progress is kept both in a volatile field and in SharedPreferences under one
 * key, so other components can query it through readStatus without binding to the service. A
 * cancel intent is acted on in onStartCommand, before queuing, so it can flag the loader or
 * expander that the worker thread is running.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for performing asynchronous loading,
 * expanding and saving of {@link Playlist} objects.
 * <p/>
 * Loading, expanding and saving are requested with the {@code ACTION_LOAD}, {@code ACTION_EXPAND}
 * and {@code ACTION_SAVE} intent actions.
 */
public class Audio268461_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds only the status key below; readStatus and setStatus must
     * use the same name and key.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS_VALUE = "STATUS";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in request intents and in the result broadcasts this service sends.
     */
    static final String EXTRA_FILENAME = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Result broadcasts; each one carries Intent.CATEGORY_DEFAULT, so receiver filters must accept
     * that category.
     */
    static final String BROADCAST_ACTION_ERROR = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so a playlist stored by one intent stays reachable to later intents and to
     * getCurrentPlaylist callers for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread; status also feeds EXTRA_STATUS in
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true, so any later load or expand handled by the same service instance is
     * also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio268461_PlaylistManager() {
        super("Audio268461_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they give an answer from any context whether or
     * not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string must match a PlaylistStatus constant
     * name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
        if (null != prefs && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_VALUE)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_VALUE,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not cut short; a loading
        // loader is marked cancelled through its state field.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled only while pending or running, so a finished expansion is left
        // as it is.
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res = null;

        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day; a value of 0 or
                // less turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename ends in ERROR_LOADING; the error broadcast leaves
                // EXTRA_FILENAME out when it is null.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist loaded while a cancel arrived is dropped rather than stored.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            // Send a broadcast to the activity with the new playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist; status stays FRESH as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // then holds STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell an
                        // old file from a missing one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // A local snapshot, so replacing the static playlist during expansion does not
                // change this run.
                Playlist original = currentPlaylist;
                if (null == original) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept locally so every failure broadcast below can name the
                    // playlist.
                    String originalId = original.id;

                    // An absent extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported and ends the
                    // request without building anything.
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (null != original) {
                        res = getResources();
                        if (null != res) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                // The original's creator, info, annotation and image are carried
                                // over; the four arrays supply the new tracks.
                                expander.creator = original.creator;
                                expander.info = original.info;
                                expander.annotation = original.annotation;
                                expander.image = original.image;
                                expanded = expander.expand(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so an expander cancelled mid-run yields
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        // Possibly cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (null != expanded) {
                        // Send a broadcast to the activity with the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expanded) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs in the same worker pass, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, and a second broadcast follows the
                        // expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind a running load or expand.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    // Unlike onDestroy, this marks the loader cancelled even while it is saving.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without error or cancel and is fresh enough;
     * otherwise null, with status set to STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING on
     * cancel for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now, loadTimestamp;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the age does not include time spent in
                // load.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    //Status is not cancelled
                    if (!loader.hasError()) {
                        //Status is not error
                        loadTimestamp = loader.timestamp;
                        long age = now - loadTimestamp;
                        // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                        // exceeds maxAge, so status is STALE and nothing is read; a negative age,
                        // from a future timestamp, also counts as stale.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            //Loaded file is older than max age
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            //Loaded file is not older than max age
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, otherwise it goes straight to the
     * ERROR_SAVING broadcast; replacing the loader field with a saving loader lets onDestroy,
     * which sees SAVING, leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Success sends SAVED; every failure path falls through to the single error block
            // below.
            if (saved) {
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast to the activity with the saved playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the persisted copy; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);

        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_VALUE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the status before calling this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast to the activity
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
