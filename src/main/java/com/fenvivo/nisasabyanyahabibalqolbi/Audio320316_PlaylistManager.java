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
 * <p>An {@link IntentService} subclass for managing a {@link Playlist}.</p>
 * This service is invoked to load, expand or save a playlist
 * and then notify the application once the operation has completed.
 * <p>Status is maintained in the shared preferences so that, should the
 * service be forced to exit prematurely, an activity can see the last known
 * status. An activity can
 * {@link #isLoadingOrExpanding(ContextWrapper) look} at the status.</p>
 * <p>When the playlist has been loaded, expanded or saved, a broadcast
 * is sent to inform the activity that it may proceed.</p>
 * <p>Operations in progress can be {@link #cancelled cancelled} by the
 * activity. A cancelled load or expansion sends an error broadcast,
 * so that the activity shall not continue its processing.</p>
 */
public class Audio320316_PlaylistManager extends IntentService {
    /**
     * The currently-loaded (and expanded) playlist.
     * If no playlist or expanded version exists, then this attribute is null.
     */
    private static Playlist currentPlaylist;

    /** Indicates whether this service has been cancelled. */
    private volatile boolean cancelled;

    /** The loader used to load and store the playlist. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** The expander used to expand the playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The status of the playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Constructor for this service. */
    public Audio320316_PlaylistManager () {
        // The name given to the superclass becomes the name of the worker thread on which
        // onHandleIntent runs.
        super ("Audio320316_PlaylistManager");
    }

    /**
     * Callback invoked each time the service is started.
     * @param intent the intent to process, can be NULL
     * @param flags processing flags
     * @param startId an id representing this start request
     * @return an indicator of how the OS should handle
     * this start request
     */
    @Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId) {
        // Cancel is handled here on the main thread, not in onHandleIntent. There it would wait in
        // the queue behind the very load or expansion it is meant to stop. The fields it touches
        // are volatile because the worker thread reads them.
        if ((intent != null) &&
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.CANCEL"
                .equals (intent.getAction ())) {
            cancelled = true;
            // cancel whatever operations are in progress
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel ();
            // stop the service
            stopSelf ();
        }

        // The cancel intent is still queued. onHandleIntent has no branch for its action, so when
        // its turn comes it does nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Callback invoked the first time this service is started.
     */
    @Override
    public void onCreate () {
        super.onCreate ();
    }

    /**
     * Callback invoked when this service is being destroyed.
     */
    @Override
    public void onDestroy () {
        // While a save is in progress the loader's state is left alone, so destroying the service
        // does not mark the save cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                // cancel whatever is in progress
                if (playlistStore.isPending () || playlistStore.isRunning ())
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the stored status is.
        if (playlistExpander != null) {
            // cancel whatever is in progress
            if (playlistExpander.isPending () || playlistExpander.isRunning ())
                playlistExpander.cancel ();
        }

        super.onDestroy ();
    }

    /**
     * Handle invocation of this service to perform a given task.
     * Supports three actions - load, expand and save. Based on the action,
     * either a new playlist is loaded from a given file, the current
     * playlist is {@link Playlist.PlaylistExpander expanded} (and then
     * saved if requested), or the current playlist is saved.
     * <p>Once the playlist has been loaded/expanded/saved, or an error
     * occurs, a broadcast is sent to notify the caller
     * of the service of the result.</p>
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction ();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.LOAD".equals (action)) {
                // indicate loading
                setStatus (PlaylistStatus.LOADING);
                Intent broadcast;
                String filename = intent.getStringExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. A value of zero or less turns off the
                // freshness check in loadPlaylist.
                long maxStaleMillisecs = intent.getLongExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                     86400000L);
                // a filename is required to load the playlist
                if ((filename != null) && !("".equals (filename))) {
                    // load the playlist from file
                    Playlist playlist = loadPlaylist (filename,
                                                      maxStaleMillisecs);
                    // check if cancelled
                    if (cancelled ||
                        ((playlistStore != null) &&
                         playlistStore.isCancelled ()) ||
                        ((playlistExpander != null) &&
                         playlistExpander.isCancelled ())) {
                        // This replaces whatever status loadPlaylist stored (FRESH, STALE,
                        // NOT_FOUND and so on), so readers of the preferences see the
                        // cancellation.
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // notify that the playlist was loaded
                            broadcast = new Intent ();
                            broadcast.setAction
                                ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory
                                (Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, so a failed load
                            // keeps the previous one. It is set before sending, so receivers that
                            // call getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra
                                ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (broadcast);
                        }
                    } else {
                        // notify that the playlist could not loaded
                        broadcast = new Intent ();
                        broadcast.setAction
                            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        // The status here is the one left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader stopped without reading,
                        // for example while expecting a resume.
                        broadcast.putExtra
                            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name ());
                        broadcast.putExtra
                            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (broadcast);
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.EXPAND".equals (action)) {
                // indicate expanding
                setStatus (PlaylistStatus.EXPANDING);
                // expand the current playlist
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist != null) {
                    Playlist playlist = null;
                    String playlistID = curPlaylist.id;
                    // All four resource IDs must be supplied. A missing extra yields 0, which is
                    // not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String toFilename = intent.getStringExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and sends an
                    // ERROR_SAVING broadcast instead of PLAYLIST_SAVED.
                    boolean save = ((!"".equals (toFilename)) &&
                                    intent.getBooleanExtra
                                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                         false));

                    // check if cancelled
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistID);
                        playlist = null;
                        return;
                    } else if (curPlaylist != null) {
                        // check whether there are resources to use
                        Resources res = getResources ();
                        if (res != null) {
                            String[] appendFiles = null;
                            String[] appendTitles = null;
                            String[] appendDescriptions = null;
                            String[] appendTrackTypes = null;

                            // initialize the expander
                            playlistExpander = new Playlist.PlaylistExpander
                                (curPlaylist.id, curPlaylist.title);
                            if (playlistExpander != null) {
                                // get resources for new files, titles,
                                // descriptions and track types
                                appendFiles = res.getStringArray (filesResID);
                                appendTitles = res.getStringArray (titlesResID);
                                appendDescriptions = res.getStringArray
                                    (descriptionsResID);
                                appendTrackTypes = res.getStringArray
                                    (trackTypesResID);
                                // set (and replace) the needed attributes
                                playlistExpander.description = curPlaylist.description;
                                playlistExpander.author = curPlaylist.author;
                                playlistExpander.version = curPlaylist.version;
                                playlistExpander.image = curPlaylist.image;
                                playlist = playlistExpander.expand
                                    (appendFiles, appendTitles, appendDescriptions,
                                     appendTrackTypes).build ();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancelled expansion reports an
                    // error even if a playlist was produced.
                    if ((playlistExpander != null) &&
                        playlistExpander.isCancelled ()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistID);
                    } else if (playlist != null) {
                        // notify that the playlist was expanded
                        setStatus (PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent ();
                            broadcast.setAction
                                ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            // This is set before sending, so receivers that query
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                            sendBroadcast (broadcast);
                        }
                        // if need be, save the expanded playlist
                        if (save)
                            savePlaylist (playlist, toFilename);
                    } else {
                        // notify that the current playlist could not be expanded
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistID);
                    }
                } else {
                    // there is no playlist to expand
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.SAVE".equals (action)) {
                // indicate saving
                setStatus (PlaylistStatus.SAVING);
                // save the current playlist
                savePlaylist (currentPlaylist,
                              intent.getStringExtra
                                  ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Read the status of playlist loading/expanding.
     * @param cw the context wrapper in which to run the query
     * @return the status of loading/expanding
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get the stored status
        SharedPreferences prefs = cw.getSharedPreferences
            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager",
             Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains ("STATUS")) {
            // Stored values are enum constant names written by setStatus. Renaming a constant
            // makes valueOf throw IllegalArgumentException on an older stored value.
            status = PlaylistStatus.valueOf
                (prefs.getString ("STATUS",
                                  PlaylistStatus.UNKNOWN.name ()));
        }
        return status;
    }

    /**
     * Check if playlist expanding is in progress.
     * @param cw the context wrapper in which to run the query
     * @return an indicator of whether expanding is in progress
     */
    static boolean isExpanding (ContextWrapper cw) {
        return (readStatus (cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if playlist loading/expanding is in progress.
     * @param cw the context wrapper in which to run the query
     * @return an indicator of whether loading/expanding is in progress
     */
    static boolean isLoadingOrExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus (cw);

        // This reads the persisted status rather than the instance field, so it reflects the last
        // state even after the service has exited.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if playlist saving/expanding is in progress.
     * @param cw the context wrapper in which to run the query
     * @return an indicator of whether saving/expanding is in progress
     */
    static boolean isSavingOrExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus (cw);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Get the current playlist, if loaded and expanded.
     * @return the current playlist, if loaded and expanded
     */
    static Playlist getCurrentPlaylist () {
        // This static field is shared with activities in the same process and is not persisted; it
        // is null after a process restart.
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     * @param playlist the playlist to use as the current one
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Upon failure to load, expand or save a playlist, send a broadcast.
     * @param filename the name of the file that was being loaded
     * <strong>OR NULL</strong>
     * @param playlistID the ID of the playlist that was being expanded
     * <strong>OR NULL</strong>
     */
    private void broadcastError (String filename,
                                 String playlistID) {
        // notify that the operation failed
        Intent broadcast = new Intent ();
        broadcast.setAction
            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell a cancellation from a failure.
        broadcast.putExtra
            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name ());
        if (filename != null)
            broadcast.putExtra ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcast.putExtra ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast (broadcast);
    }

    /**
     * Set the status to a given state (indicating loading, cancelling, etc.).
     * @param newStatus the new (forced) status to set
     */
    private void setStatus (PlaylistStatus newStatus) {
        // The field is updated first because the broadcasts that follow read status.name() from
        // it.
        status = newStatus;

        // store the status
        SharedPreferences prefs = getSharedPreferences
            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager",
             Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit ();
            if (prefsEditor != null) {
                prefsEditor.putString ("STATUS",
                                       status.name ());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows. That is acceptable because actions run on the worker
                // thread.
                prefsEditor.commit ();
            }
        }
    }

    /**
     * Load a {@link Playlist} from file.
     * @param filename the filename of the file from which to load
     * @param maxStaleMillisecs the maximum number of millisecs that the
     * playlist can be old; a value of zero or less disables the check
     * @return the loaded playlist, or NULL if it could not be loaded
     * or if it is stale
     */
    private Playlist loadPlaylist (String filename,
                                   long maxStaleMillisecs) {
        Playlist playlist = null;

        // create a loader for file loading
        playlistStore = new Playlist.PlaylistLoader ();
        if (playlistStore != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before opening, so the time spent opening is not counted in
                // the age.
                long nowMillisecs = System.currentTimeMillis ();
                // open the file with the loader
                playlistStore.load (this, filename);
                // If the loader was cancelled, null is returned and the status is left as LOADING;
                // a failed load sets ERROR_LOADING.
                if (!playlistStore.isCancelled () &&
                    !playlistStore.hasError ()) {
                    // check whether the loaded playlist is fresh:
                    // first, determine its age
                    long ageMillisecs = (nowMillisecs -
                                         playlistStore.timestamp);

                    // now, check whether the loaded playlist is fresh
                    if ((maxStaleMillisecs > 0) &&
                        ((ageMillisecs < 0) ||
                         (ageMillisecs > maxStaleMillisecs))) {
                        // decline use of the playlist
                        playlist = null;
                        setStatus (PlaylistStatus.STALE);
                        return playlist;
                    }

                    // load the playlist
                    playlist = playlistStore.readPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);
                } else if (playlistStore.hasError ()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace ();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus (errorStatus);
        }

        return playlist;
    }

    /**
     * Save a playlist to a file.
     * @param playlist the playlist to save
     * @param filename the name of the file to which to save the playlist
     */
    private void savePlaylist (Playlist playlist,
                               String filename) {
        boolean saved = false;

        if ((playlist != null) &&
            (filename != null) && !("".equals (filename))) {
            setStatus (PlaylistStatus.SAVING);
            // This replaces any earlier loader, so later cancellation acts on this save.
            playlistStore = new Playlist.PlaylistLoader (playlist);
            if (playlistStore != null) {
                try {
                    // save the playlist (may replace)
                    playlistStore.save (this, filename);
                    saved = true;
                    setStatus (PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        }

        if (saved) {
            Intent broadcast = new Intent ();
            broadcast.setAction
                ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            broadcast.putExtra ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast (broadcast);
        } else {
            // Every failure path ends here: a null playlist, an empty or null filename, or an
            // IOException.
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }
}
