package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running
 * instead of waiting behind it.
 */
public class Audio268460_PlaylistManager extends IntentService {

    // Fields
    private static Playlist currentPlaylist = null;		// Load and expand at different points in time
    /**
     * The loader and expander fields are written on the worker thread and read in onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    volatile private Playlist.PlaylistLoader playlistFile = null;
    volatile private Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true, so once a CANCEL arrives every later check in this service instance
     * sees it.
     */
    volatile private boolean cancelled;
    /**
     * Kept in memory for broadcastError and onDestroy, and mirrored to SharedPreferences by
     * setStatus for the static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio268460_PlaylistManager() {
        super("Audio268460_PlaylistManager");
    }
    

    /**
     * Gets the current playlist
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    
    

    /**
     * Loads a playlist
     * 
     * @param filename      the filename
     * @param maxAgeMillisecs   the maximum age that the file is allowed to be, in milliseconds
     * @return the loaded playlist or null if the file is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or interrupted. On
        // cancel or interrupt no status is set, so it stays LOADING and the caller checks the
        // loader itself.
        Playlist playlist = null;
        
        // Ensure that we have a PlaylistLoader
        playlistFile = new Playlist.PlaylistLoader();        
        if (playlistFile != null) {
            try {
                // Get the current time and then attempt to load the playlist
                long now = System.currentTimeMillis();
                // now is taken before the read, so age is measured from the start of the load.
                playlistFile.load(this, filename);                
                
                // If the playlist wasn't cancelled then use it otherwise discard it
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    // The load wasn't cancelled
                    
                    // Check the last-modified time is within range
                    long ago = now - playlistFile.timestamp;
                    // A maxAgeMillisecs of 0 or less turns the age check off. A last-modified time
                    // in the future gives a negative age and counts as stale. With the 24h default
                    // of 86,400,000 ms, a file written 25h ago has an age of 90,000,000 ms and is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (ago >= 0 && ago <= maxAgeMillisecs)) {
                        // The file is within the acceptable age range
                        playlist = playlistFile.readPlaylist(this);

                        // Notify status
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Notify status
                        setStatus(PlaylistStatus.STALE);
                    }
                    
                } else if (playlistFile.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            
            } catch (FileNotFoundException fns) {
                // The file doesn't exist in internal file storage
                
                // Notify service not found status
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                
                // Notify status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    

    /**
     * Reads the stored playlist status
     *
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet. A stored string must be a PlaylistStatus
        // constant name, otherwise valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status from a Shared setting
        SharedPreferences prefs = context.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    
    /**
     * Sets the current playlist
     * 
     * @param pl the playlist
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl; 
    }
    
    
    /**
     * Save the playlist
     * 
     * @param pl        the playlist to save
     * @param filename  the filename
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, with an error broadcast carrying the filename as given.
        if (pl != null && filename != null && !"".equals(filename)) {
            // There's a playlist to save and a filename with which to save it
        
            // Notify status
            setStatus(PlaylistStatus.SAVING);
            
            // Save the playlist
            playlistFile = new Playlist.PlaylistLoader(pl);
            if (playlistFile == null) {
                return;
            }
            
            try {
                // Save the expanded playlist
                playlistFile.save(this, filename);
                
                // Notify saved status
                setStatus(PlaylistStatus.SAVED);
                    
                // Broadcast the Saved message
                Intent i = new Intent();
                // Sent only after SAVED is committed, so a receiver calling readStatus sees SAVED.
                i.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);                    
                i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                
                // Return to skip the error status
                return;
                
            } catch (IOException e) {
                // Falls out of the if to the ERROR_SAVING status and error broadcast below.
                e.printStackTrace();
            }
        }
        
        // Notify the save error status
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        // Broadcast message with error notification
        broadcastError(filename, null);
    }
    

    /**
     * Sets the notification status
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Save the status to a local variable
        this.status = status;
        
        // Reflect the status in a Shared setting
        SharedPreferences prefs = getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
        
            if (editor != null) {
                // Update stored value
                editor.putString("STATUS",  status.name());
                // commit() writes synchronously, so the new status is readable by readStatus
                // before any broadcast that follows setStatus.
                editor.commit();
            }
        }       
    }
    
    
    /**
     * Broadcasts the ERROR message
     * 
     * @param filename  the filename extra (may be null)
     * @param playlistID    the playlist id extra (may be null)
     */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast message with error notification
        Intent i = new Intent();
        i.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            // Add filename extra to the intent
            i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            // Add PlaylistID extra to intent
            i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(i);
    }
    
    
    /**
     * Gets an indication of whether the playlist is expanding
     * 
     * @param context   the context wrapper
     * @return true if the playlist is currently expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not this instance, so it can be called without the service
        // running and reflects the last status any instance wrote.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Gets an indication of whether the playlist is loading or expanding
     * 
     * @param context   the context wrapper
     * @return true if the playlist is currently loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Gets an indication of whether the playlist is saving or expanding
     * 
     * @param context   the context wrapper
     * @return true if the playlist is currently saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel any loading
        if (status != PlaylistStatus.SAVING) {
            // A load is cancelled on destroy, but a save is not, so a write in progress is left to
            // finish. The expander is cancelled in either case.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // Loading has begun so attempt to cancel it immediately
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;  // Explicit cancel                   
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel the middle of the current expansion wait
            playlistExpander.cancel();
        }
            
        super.onDestroy();
    }


    /**
     * Handle intents
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.LOAD".equals(action)) {
                // Notify status
                setStatus(PlaylistStatus.LOADING);
                
                // Load a playlist from a file
                final String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24h = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000 /*24 hours*/);
                Playlist pl = null;

                if (filename != null && !"".equals(filename)) {
                    // Attempt to load the playlist
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, through the CANCEL flag, the
                    // loader state or the expander. Any of them reports CANCELLED_LOADING even if
                    // a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // The load and/or expansion wasn't cancelled
                        if (pl != null) {
                            // We have a non-old playlist.                        
                            if (pl != null) {
                                // The Load did happen so broadcast a Loaded message
                                Intent i = new Intent();
                                i.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Installed before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(pl);
                                
                                i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // The playlist wasn't loaded
                            Intent i = new Intent();
                            i.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after an interrupted read.
                            i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);                            
                        }
                    } else {
                        // The playlist was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                      
                    }
                } else {
                    // No filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.EXPAND".equals(action)) {
                // Notify status
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand an existing playlist
                final Playlist currentPlaylist = Audio268460_PlaylistManager.currentPlaylist;
                // The static playlist was copied into a local above, so the whole expansion works
                // on one playlist even if setCurrentPlaylist runs meanwhile.
                String playlistID = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveFile = false;
                Playlist pl= null;

                if (currentPlaylist != null) {
                    // Get the playlistID
                    playlistID = currentPlaylist.id;
                    
                    // Read the required expansion resources
                    filesResId  = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveFile = !"".equals(filename) && intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);                 
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        
                        if (r != null) {                    
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                           
                            if (playlistExpander != null) {
                                // Read all the array contents
                                final String[] filesArray = r.getStringArray(filesResId);
                                final String[] titlesArray = r.getStringArray(titlesResId);
                                final String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = r.getStringArray(trackTypesResId);
    
                                // Expand the playlist from the provided resource items 
                                playlistExpander.newestLastModified = currentPlaylist.newestLastModified;  // The newest last-modified
                                // Carries the playlist metadata over, so the expanded playlist
                                // keeps it.
                                playlistExpander.debug = currentPlaylist.debug;  // The debug status
                                playlistExpander.language = currentPlaylist.language;       // The language
                                playlistExpander.version = currentPlaylist.version;         // The version
                                pl = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }
                
                if (currentPlaylist == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);                 
                    
                } else if (pl != null) {
                    // Notify Expanded status
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Broadcast the Expanded message
                    Intent i = new Intent();
                    i.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (pl != null) {
                        // Installed before the broadcast, so receivers see the expanded playlist.
                        setCurrentPlaylist(pl);
                        
                        // Add the playlistID to the extras
                        i.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                    }
                    sendBroadcast(i);
                    
                    if (saveFile) {
                        // Save the playlist to file
                        savePlaylist(pl, filename);
                        
                        // Returns so the status savePlaylist set (SAVED or ERROR_SAVING) is the
                        // final one, after the EXPANDED broadcast.
                        return;
                    }
                    
                } else {
                    // Notify expansion error status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast message with error notification
                    broadcastError(null, playlistID);
                }
                
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Save the playlist
                final Playlist pl = currentPlaylist;
                // Saves whatever is current. With no current playlist, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
                
            }
        }
    }

    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as the intent arrives, not from the queue, so it can stop
            // the job in onHandleIntent.
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268460.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel the currently executing playlist action
                cancelled = true;
                
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;  // Explicit cancel                   
                }
                if (playlistExpander != null) {
                    // Cancel the middle of the current expansion wait
                    playlistExpander.cancel();
                }
                
                // Stopping leads to onDestroy, which cancels the loader and expander as well.
                stopSelf();
            }
        }
        
        // The CANCEL intent is passed on to super too. onHandleIntent has no branch for its
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
    	
}
