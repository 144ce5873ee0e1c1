/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist, and progress is stored as a PlaylistStatus name
 * in shared preferences, so other code can poll it through getStatus and the is-helpers. Each
 * request reports its outcome by broadcast (loaded, not loaded, expanded, saved or error) with the
 * status name, filename or playlist id as extras. Expand works on whatever a previous load or
 * setCurrentPlaylist left in the current playlist, so one of those must come first. A cancel
 * intent is acted on in onStartCommand, which sets flags that the running load or expand checks.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268462_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the status; setStatus writes to it and the
     * static getStatus reads it, so both must use this same name.
     */
    private static final String DATA_ID = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268462.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent, and checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    public Audio268462_PlaylistManager() {
        super("Audio268462_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio268462_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio268462_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preference is absent. valueOf throws on a string that is not a
     * constant name, so the value must only be written through setStatus, which stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio268462_PlaylistManager.DATA_ID, 0);
        if (sharedPreferences != null && sharedPreferences.contains(Audio268462_PlaylistManager.PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio268462_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio268462_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, since an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio268462_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio268462_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio268462_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio268462_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is absent; loadPlaylist skips
                // the age check when this is zero or less.
                long maxDelay = intent.getLongExtra(Audio268462_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename fails at once; a null filename adds no filename
                // extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, maxDelay);
                    // Cancellation is checked after the load returns, and it wins over any
                    // playlist that was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio268462_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // On success the status is left as FRESH, set by loadPlaylist, rather than being
                // set again here.
                if (playlist != null) {
                    Audio268462_PlaylistManager.currentPlaylist = playlist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio268462_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                }
            } else if (Audio268462_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio268462_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion so that error broadcasts can name the
                // playlist.
                String playlistId = playlist.id;
                // The four array resource ids default to 0 when absent, so callers must pass all
                // four.
                int filelistResId = intent.getIntExtra(Audio268462_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlelistResId = intent.getIntExtra(Audio268462_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionlistResId = intent.getIntExtra(Audio268462_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypelistResId = intent.getIntExtra(Audio268462_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio268462_PlaylistManager.EXTRA_FILENAME);
                // Saving after expanding needs the flag and a filename that is not empty; a null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audio268462_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the id and title, then copies creator,
                        // annotation, info and image so the expanded playlist keeps the original
                        // metadata.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] origFiles = resources.getStringArray(filelistResId);
                            String[] titles = resources.getStringArray(titlelistResId);
                            String[] descriptions = resources.getStringArray(descriptionlistResId);
                            String[] tracktypes = resources.getStringArray(tracktypelistResId);
                            this.expander.creator = playlist.creator;
                            this.expander.annotation = playlist.annotation;
                            this.expander.info = playlist.info;
                            this.expander.image = playlist.image;
                            expandedPlaylist = this.expander.expand(origFiles, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // Cancellation is tested before the null result, so a cancel during expand reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    // The current playlist is replaced before the optional save, so savePlaylist
                    // writes the expanded one; the status then moves from EXPANDED to SAVING and
                    // on to SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Audio268462_PlaylistManager.currentPlaylist = expandedPlaylist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio268462_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter)
                        this.savePlaylist(expandedPlaylist, filename);
                }
            } else if (Audio268462_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING with an error broadcast.
                this.savePlaylist(Audio268462_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio268462_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio268462_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job now running instead of waiting behind it. The loader is stopped by
            // setting its state and the expander through cancel(). The intent still goes to super,
            // and onHandleIntent does nothing with it.
            if (Audio268462_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is cancelled unless a save is in progress, so
        // destroying the service does not cut off a save; an active expander is cancelled in every
        // case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from other components
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audio268462_PlaylistManager.DATA_ID, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio268462_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The time is taken before load, and age = now minus the loader's timestamp. For example, with
     * the default 86,400,000 ms and a timestamp two days old, age is 172,800,000, which is more
     * than the maximum, so the status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age and is also STALE. Only the FRESH path reads a playlist. A
     * cancelled load sets no status, and NOT_FOUND comes from FileNotFoundException, which is
     * caught before the wider IOException.
     */
    private Playlist loadPlaylist(String filename, long maxDelayMillis) {
        PlaylistStatus errStatus = null;
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long age = now - this.loader.timestamp;
                    if (maxDelayMillis > 0 && (age < 0 || age > maxDelayMillis)) {
                        errStatus = PlaylistStatus.STALE;
                    } else {
                        result = this.loader.readPlaylist(this);
                        errStatus = PlaylistStatus.FRESH;
                    }
                } else if (!this.loader.isCancelled()) {
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled load leaves the stored status untouched.
            if (errStatus != null)
                this.setStatus(errStatus);
        }
        return result;
    }

    /**
     * The loader is replaced by one that wraps the playlist; because the status is SAVING,
     * onDestroy leaves it running. Bad arguments or an IOException both end in ERROR_SAVING and an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOkay = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    savedOkay = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio268462_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!savedOkay) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The status name is always attached; the filename and playlist id are added only when they
     * are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String savedPlaylistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio268462_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_FILENAME, filename);
        if (savedPlaylistID != null)
            broadcastIntent.putExtra(Audio268462_PlaylistManager.EXTRA_PLAYLIST_ID, savedPlaylistID);
        this.sendBroadcast(broadcastIntent);
    }
}
