/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The current status is kept in a volatile field and in
 * shared preferences, so other components can query it through the static helpers. A static
 * loadedPlaylist links the actions: a load fills it, an expand reads and replaces it, and a save
 * writes it out. A cancel intent is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks after each step.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320329_PlaylistManager extends IntentService {
    /**
     * Replaced on each load and each save. onStartCommand and onDestroy read it from the main
     * thread to mark it cancelled, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a cancel intent and not reset anywhere here. Once set, later loads report
     * CANCELLED_LOADING and later expands stop before they start.
     */
    private volatile boolean cancelled;
    /**
     * Holds the same value that setStatus last wrote to preferences. Every error and not-loaded
     * broadcast sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created fresh for each expand request. The main thread may call cancel() on it while
     * expand() is still running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives this service instance. Receivers of the loaded and expanded broadcasts
     * read it through getLoadedPlaylist.
     */
    static private Playlist loadedPlaylist;

    public Audio320329_PlaylistManager() {
        super("Audio320329_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService queues intents, so a load, an expand and a save never run at the same time
     * inside one service instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age is 86400000 ms, which is 24 hours.
                final long maxplAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PL_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once. A null filename is left out of the
                // error broadcast, but an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null when the playlist is stale, not found, failed to load or was
                    // cancelled. loadPlaylist has already set the matching status by then.
                    Playlist playlist = loadPlaylist(filename, maxplAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A playlist that
                    // loaded before a cancel arrived is therefore dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||  (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is assigned before the broadcast is sent, so a
                                // receiver that calls getLoadedPlaylist gets the new playlist. The
                                // status stays FRESH.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status sent here is the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING. This lets a receiver tell an expired
                            // cache apart from a missing file.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that was loaded earlier or installed with
                // setLoadedPlaylist. Without one, the error broadcast carries neither a filename
                // nor an id.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Prepare resources.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as non-empty here. In that case savePlaylist
                    // rejects it later and reports ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = ! "".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts returns early, so no expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the loaded playlist's id and title. The
                                // copied description, source, author and artwork carry over into
                                // the expanded playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filenamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlist.description;
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artwork = playlist.artwork;

                                    // The four arrays come from the resource ids in the intent,
                                    // and build() turns them into a new Playlist object.
                                    expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand() is detected here. Any playlist that
                    // was built is then thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so getLoadedPlaylist returns it from then on.
                                loadedPlaylist = expandedPlaylist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(loadedIntent);
                            }

                            // The save runs after the expanded broadcast. Receivers then get a
                            // second broadcast, either saved or error, and the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held. If none is held, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * ok stays false for a null playlist, a null or empty filename, or an IOException. Each of
     * these ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader, so a cancel from onStartCommand now targets
            // this save. onDestroy skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the file loads without error and is recent enough. Every
     * failure path returns null after setting the status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Check timestamp.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasError()) {
                    // For example, with a maximum of 86400000 and a timestamp 90000000 ms old, the
                    // age of 90000000 exceeds the maximum and gives STALE. A negative age, meaning
                    // a timestamp in the future, is also stale. A maximum of 0 or less turns the
                    // check off.
                    long playlistAge = currentTimeMillisecs - playlistLoader.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasError()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write in progress is left
        // to finish. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a busy
        // worker. The cancel intent still goes to super and later reaches onHandleIntent, where it
        // does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Other components call it to see what the
     * service is doing.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (sharedPrefs != null && sharedPrefs.contains(PLMGR_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(PLMGR_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets a caller install a playlist so that an expand or save can run without a load first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the status is stored before the broadcast that follows it,
     * and a receiver calling readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLMGR_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * The preferences file and key used by setStatus and readStatus. Both must match for the
     * status helpers to work.
     */
    static private final String PREFS_PLAYLIST_MANAGER =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager";
    static private final String PLMGR_STATUS  = "STATUS";

    static private final String ACTION_LOAD_PLAYLIST =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND_PLAYLIST =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.action.EXPAND";
    static private final String ACTION_SAVE_PLAYLIST =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.action.SAVE";
    static private final String ACTION_CANCEL =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.broadcast" +
            ".PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.broadcast" +
            ".PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.broadcast" +
            ".PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.broadcast" +
            ".PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_ERROR =
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio320329.PlaylistManager.broadcast" +
            ".ERROR";

    static private final String EXTRA_FILENAME =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_MAX_PL_AGE_MILLISECS =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_PLAYLIST_ID =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_STATUS =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";
    static private final String EXTRA_FILENAMES_RES_ID =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
