/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts. The current playlist sits in a static field: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it. Every status change is also committed to
 * shared preferences, so other components can poll it through the static helpers. CANCEL is
 * handled in onStartCommand on the main thread, which sets a flag and marks the loader and
 * expander as cancelled; the worker checks these once its current step returns.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268453_PlaylistManager extends IntentService {
    /**
     * This field is static, so it outlives a single service instance within the process. It is
     * replaced before each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the value last written to preferences. Its name is sent as the STATUS extra by
     * broadcastError and by the not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio268453_PlaylistManager() {
        super("Audio268453_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value. The enum name is stored so that getStatus can rebuild it with valueOf.
     */
    private void setStatus(final PlaylistStatus status) {
        String preferenceKey;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        this.status = status;

        preferenceKey = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager";

        prefs = getSharedPreferences(preferenceKey, MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
     * carrying the filename, which may be null. Otherwise the status moves to SAVING and then
     * either to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so that CANCEL and onDestroy can reach it. onDestroy leaves it alone
        // while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction
                ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra
                ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * If maxAge is zero or less, the age check is skipped. A timestamp in the future (negative
     * age) counts as STALE. A cancelled loader returns null and leaves the status unchanged; a
     * failed one returns null with ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long currentTimeMillis;
                long age;

                // The time is taken before loading, so age is measured from the start of the load.
                // Example: with the default maxAge of 86,400,000 ms, a timestamp two hours old
                // gives an age of 7,200,000, which counts as FRESH.
                currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this,playlistFilename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    age = currentTimeMillis - playlistLoader.timestamp;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The playlist is only read when it is fresh; a stale file returns null
                        // even though it loaded.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass. A missing file therefore reports NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        String        preferenceKey;
        SharedPreferences preferences;

        PlaylistStatus  playlistStatus = PlaylistStatus.UNKNOWN;

        preferenceKey = "com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager";

        preferences = context.getSharedPreferences(preferenceKey, MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf
                (preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * This helper and the two below re-read preferences on each call, so they reflect the last
     * status committed by any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus  playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus  playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus  playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Callers set the status first, because its name in the STATUS extra is what tells receivers
     * which operation failed and how. FILENAME and PLAYLIST_ID are only added when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();

        intent.setAction
            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra
                ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra
                ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader state; otherwise a pending or running load is marked
        // cancelled. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread one intent at a time, so a request queued
     * behind an EXPAND waits until the EXPAND finishes.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.action.LOAD".equals(action)) {
                String      filename;
                long        maxAge;
                Playlist    playlist;
                Intent      nextIntent;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // When the extra is absent, maxAge defaults to 86,400,000 ms, which is 24 hours.
                maxAge = intent.getLongExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING and
                // leaves currentPlaylist unchanged even if a playlist came back.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        nextIntent = new Intent();

                        nextIntent.setAction
                            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // get the new playlist. The status stays FRESH as loadPlaylist left it.
                        currentPlaylist = playlist;

                        nextIntent.putExtra
                            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(nextIntent);
                    }
                }
                else {
                    // The STATUS extra says why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    nextIntent = new Intent();

                    nextIntent.setAction
                        ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nextIntent.putExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
                    nextIntent.putExtra
                        ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(nextIntent);
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist    currentPlaylist;
                String      id;
                int         filesResId,
                        titlesResId,
                        descriptionsResId,
                        trackTypesResId;
                String      filename;
                boolean     saveAfterExpanding;
                Playlist    playlist;

                setStatus(PlaylistStatus.EXPANDING);

                // The local variable shadows the static field, so the field is named through the
                // class here and again when it is replaced below.
                currentPlaylist = Audio268453_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                id = currentPlaylist.id;

                // Each array id defaults to 0 when its extra is absent. getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must send
                // all four ids.
                filesResId = intent.getIntExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // True only when the boolean extra is set and the filename is not the empty
                // string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                playlist = null;

                // A CANCEL received before this point skips the resource reads and the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else {
                    Resources resources;

                    resources = getResources();

                    if (resources != null) {
                        playlistExpander =
                            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            Playlist.PlaylistExpander pe;

                            String[] files =
                                resources.getStringArray(filesResId);

                            String[] titles =
                                resources.getStringArray(titlesResId);

                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);

                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            pe = playlistExpander;
                            // The constructor takes only the id and the title, so the remaining
                            // metadata is copied from the current playlist before expanding.
                            pe.creator = currentPlaylist.creator;
                            pe.info = currentPlaylist.info;
                            pe.annotation = currentPlaylist.annotation;
                            pe.image = currentPlaylist.image;

                            playlist = pe.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL that arrives during expansion takes priority: the built playlist is
                // dropped and currentPlaylist is not replaced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent nextIntent;

                        nextIntent = new Intent();

                        nextIntent.setAction
                            ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio268453_PlaylistManager.currentPlaylist = playlist;

                        nextIntent.putExtra
                            ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        sendBroadcast(nextIntent);
                    }

                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.action.SAVE".equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra
                    ("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");

                // If currentPlaylist or the filename is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing:  this is already handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. This lets
     * CANCEL take effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If the intent is to cancel the save or the load, then cancel it
        if (intent != null &&
            "com.fenvivo.nisasabyanyahabibalqolbi.Audio268453.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                // The LOAD path checks isCancelled after load returns.
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf asks for the service to stop. The CANCEL intent still goes to super below,
            // reaches onHandleIntent, and is ignored there.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
