/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and keeps it only if it is fresh enough. EXPAND rebuilds the current playlist from
 * four string-array resources and can save it afterwards. SAVE writes the current playlist to a
 * file. All three share the static current playlist, and each step writes its status both to a
 * field and to shared preferences, where the static query methods read it. Results go out as
 * broadcasts, and a CANCEL intent is caught in onStartCommand on the main thread, so it can flag
 * work the worker is already doing.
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
 * An {@link IntentService} subclass for loading, expanding, and saving playlists
 * in its own service thread.
 */
public class Audio268456_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and lasts as long as the process, even after the
     * service is destroyed. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy, on the
     * main thread, mark it cancelled. It is replaced on each load and on each save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as the loader. It is set only by EXPAND and is left in place
     * afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the main thread by a CANCEL intent and read by the worker. Nothing in this class
     * clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name, and onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio268456_PlaylistManager() {
        super("Audio268456_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, and also when the loader is
     * cancelled or has an error (hasError); a cancel leaves the status unchanged, an error sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long freshnessWindow)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            // Open the playlist file; unless the loader was cancelled or has failed,
            // check how recently the file was modified.
            try
            {
                // The clock is read before the file is opened, so the time spent in load does not
                // count toward the age.
                long timeHere = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasError())
                {
                    // Example: with a window of 86,400,000 ms, a timestamp 3,600,000 ms old gives
                    // FRESH and one 90,000,000 ms old gives STALE. A timestamp later than timeHere
                    // gives a negative age, which is also STALE.
                    long lastModifiedAgeMillis = timeHere - this.loader.timestamp;
                    // A window of zero or less turns the age check off, so any file that opened
                    // without error is read.
                    if (freshnessWindow <= 0 || (lastModifiedAgeMillis >= 0 && lastModifiedAgeMillis <= freshnessWindow))
                    {
                        // If the file is fresh enough, read it now.
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // Otherwise, mark it stale.
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (this.loader.hasError())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; a missing file gets its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can query it even
     * when the service is not running. A status left by an earlier run stays until it is
     * overwritten, and UNKNOWN is returned when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
        {
            // The stored text is turned back into a status with valueOf, so it must match a
            // PlaylistStatus constant name exactly.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then sends PLAYLIST_SAVED with the file
     * name. A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and
     * an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean error = false;
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            error = true;
        }
        else
        {
            // Set before the write so that onDestroy sees SAVING and leaves this loader running.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so a CANCEL that arrives during the save marks
            // this one.
            this.loader = new Playlist.PlaylistLoader(playlist);
            // Try to write the playlist.
            // If we haven't been interrupted, broadcast the saved status.
            // Otherwise, set the status to indicate an error.
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                    // Returning here means the shared error branch below runs only for invalid
                    // input or a failed write.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error)
        {
            // The status is set first because the ERROR broadcast carries the current status name.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and stores the status name under STATUS. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns; the disk write happens on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status, so callers must set the status before calling this. The
     * file name and playlist id extras are added only when they are non-null, so receivers must
     * check for them.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they report the last status written, not whether
     * a worker is actually busy right now.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel the loader if we're saving!
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null)
            {
                // Only a loader that is still pending or running is marked CANCELLED. This is the
                // state that loadPlaylist and onHandleIntent test through isCancelled.
                if (this.loader.isPending() || this.loader.isRunning())
                {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (this.expander != null)
        {
            // Unlike the loader, the expander is cancelled whatever the status is.
            if (this.expander.isRunning() || this.expander.isPending())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first so that isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // The maximum file age in milliseconds. It defaults to 86,400,000 (24 hours) when
                // the extra is absent.
                long freshnessWindow = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // If we don't have a filename, we're done before we've started.
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    // After this returns, a cancel from any of three sources sends the flow to
                    // CANCELLED_LOADING: the CANCEL flag, the loader state or the expander state.
                    // In that case a playlist that was read is discarded.
                    playlist = loadPlaylist(fileName, freshnessWindow);
                    // If we're not stopped, broadcast the playlist.
                    if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) &&
                            ((this.expander == null) || !this.expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // Report that no playlist was loaded, with the current status.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, such as NOT_FOUND or
                            // STALE, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Otherwise, broadcast that the playlist was cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the current playlist, so a LOAD or an earlier EXPAND must have
                // set it. Without one, ERROR_EXPANDING is broadcast with neither a file name nor
                // an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toBeExpanded = getCurrentPlaylist();
                String playlistId = null;
                int titlesId    = 0;
                int descriptionsId   = 0;
                int tracksId    = 0;
                int trackTypesId    = 0;
                Playlist expanded = null;
                boolean saveThisPlaylist = false;
                String fileName = "";

                if (toBeExpanded != null)
                {
                    playlistId = toBeExpanded.id;
                    // All four resource ids come from the intent and are 0 when an extra is
                    // missing. The tracks array id is the one sent as FILES_RES_ID.
                    titlesId        = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", titlesId);
                    descriptionsId       = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
                    tracksId        = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", tracksId);
                    trackTypesId    = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
                    fileName        = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                    // Saving needs both the SAVE_AFTER_EXPANDING flag and a file name other than
                    // the empty string.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveThisPlaylist = true;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A CANCEL that this instance has already received stops the expand before any
                // resources are read.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (toBeExpanded != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Build an expander for the playlist and fill it from the resource arrays.
                        this.expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
                        if (this.expander != null) {
                            String[] tracks         = resources.getStringArray(tracksId);
                            String[] titles         = resources
                                    .getStringArray(titlesId);
                            String[] descriptions   = resources.getStringArray(descriptionsId);
                            String[] trackTypes     = resources.getStringArray(trackTypesId);
                            // The expander's constructor takes only the id and title, so the other
                            // header fields are copied over here to survive the rebuild.
                            this.expander.timestamp      = toBeExpanded.timestamp;
                            this.expander.author         = toBeExpanded.author;
                            this.expander.description    = toBeExpanded.description;
                            this.expander.category       = toBeExpanded.category;
                            // The arrays are passed in this order: tracks, titles, descriptions,
                            // trackTypes.
                            expanded = this.expander.expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If we weren't cancelled and the expanded result is valid, broadcast that.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    // Cancellation is checked before the result, so a cancel during expansion
                    // discards a playlist even if one was built.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    // EXPANDED is stored before saving. A save that follows then moves the status
                    // on to SAVING, and then to SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, and
                        // it is what a later SAVE writes.
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    if (saveThisPlaylist)
                    {
                        savePlaylist(expanded, fileName);
                    }
                }
                else
                {
                    // If we were cancelled or the expanded playlist was null, we might get a null one.  In that
                    // case, report an error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This is also reached when getResources returns null, because then no
                    // expander runs and expanded stays null.
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whichever playlist is current; if there is none, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing, as we've already been cancelled when we get here.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker. Catching CANCEL here is what lets it act on work already in progress instead of
     * waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.fenvivo.nisasabyanyahabibalqolbi.Audio268456.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                // The loader is marked directly, without the pending-or-running check that
                // onDestroy makes.
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
