/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and announces
 * each outcome by broadcast. Every step records a PlaylistStatus both in a volatile field and
 * under one key in private SharedPreferences, which the static query methods read back. A loaded
 * or expanded playlist replaces the static current playlist. Expanding builds on that current
 * playlist, so a load or setCurrentPlaylist must come first, and an expand can chain a save. A
 * cancel intent is caught in onStartCommand, which marks the active loader and expander cancelled;
 * onHandleIntent checks for this after loading and before and after expanding.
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

public class Audio326382_PlaylistManager extends IntentService {

  /*****************
   * Constants     *
   *****************/
  private static final String ACTION_LOAD = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.action.LOAD";
  /**
   * These action strings are private, so only code in this class can name them when building
   * intents.
   */
  private static final String ACTION_EXPAND = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.action.CANCEL";

  /**
   * Preference file and key shared by persistStatus, which writes the status, and readStatus,
   * which reads it.
   */
  private static final String PREFS_NAME = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Error broadcasts carry EXTRA_STATUS and at most one of EXTRA_FILENAME or EXTRA_PLAYLIST_ID,
   * whichever was non-null.
   */
  public static final String BROADCAST_PLAYLIST_ERROR = "com.fenvivo.nisasabyanyahabibalqolbi.Audio326382.PlaylistManager.broadcast.ERROR";

  /***************************
   * Intent extras keys      *
   ***************************/
  public static final String EXTRA_PLAYLIST_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns off the age check in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Each of these four extras must hold the id of a string-array resource, read during expansion.
   */
  public static final String EXTRA_FILES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with
   * PlaylistStatus.valueOf.
   */
  public static final String EXTRA_STATUS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";

  /*****************
   * Member data   *
   *****************/
  private static Playlist currentPlaylist = null; //static, so the same object will be available throughout the app. Handle with care...

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes this field on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a cancel intent and read on the worker thread before and after loading or
   * expanding.
   */
  private volatile boolean cancelled = false;

  /**
   * Replaced on every load and save, so a cancel reaches only the most recent loader.
   */
  private volatile Playlist.PlaylistLoader loader = null;

  private volatile Playlist.PlaylistExpander expander = null;

  /****************************
   * Construction             *
   ****************************/
  public Audio326382_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio326382_PlaylistManager.class.getSimpleName());
  }

  /****************************************************************
   * Getters                                                      *
   ***************************************************************/
  /**
   * Get the current playlist.
   */
  static Playlist getCurrentPlaylist(){
    // Null until a load or expand succeeds or setCurrentPlaylist is called.
    return currentPlaylist;
  }

  /**
   * Set the current playlist.
   * @param playlist the new current playlist
   */
  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  /**
   * Read the playlist loading status from application preferences.
   * @param context context.
   * @return playlist loading status
   */
  static PlaylistStatus readStatus(ContextWrapper context){
    // Starts as UNKNOWN, so a missing key reports UNKNOWN.
    PlaylistStatus status =  PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(PREF_STATUS)){
      // valueOf throws IllegalArgumentException if the stored string is not the name of a
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Check if a playlist is currently being expanded
   * @param context context.
   * @return true if the playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper context){
    // Reads from preferences rather than an instance field, so code outside the service can query
    // progress.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if a playlist is currently being loaded or expanded
   * @param context context.
   * @return true if the playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * True while a save or an expansion is in progress.
   */
  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /****************************************************************
   * Playlist file operations                                     *
   ***************************************************************/

  /**
   * Save the current playlist to file.
   * @param playlist playlist to save
   * @param filename playlist filename
   */
  private void savePlaylist(Playlist playlist, String filename){
    // Stays false unless the file is written and the broadcast is sent; every other path,
    // including a null or empty filename, ends in ERROR_SAVING and an error broadcast.
    boolean success = false;


    if ((playlist != null) && (filename != null) && (!"".equals(filename))){
      persistStatus(PlaylistStatus.SAVING);
      // Save the expanded playlist
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is persisted before broadcasting, so a receiver that calls readStatus sees
          // SAVED.
          persistStatus(PlaylistStatus.SAVED);

          //Broadcast playlist saved
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);

          sendBroadcast(broadcast);
          success = true;
        } catch (IOException iex) {
          // The exception is only printed; control falls through to the error path because success
          // is still false.
          iex.printStackTrace();
        }
      }
    }

    if (!success) {
      persistStatus(PlaylistStatus.ERROR_SAVING);

      //Broadcast playlist saving error
      broadcastError(filename, null);
    }
  }

  /**
   * Returns null when loading is cancelled, fails, finds no file or finds a stale file; each case
   * except cancellation persists its own status. timeNow is taken before reading, so the age is
   * measured from the start of the load.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
    Playlist playlist = null;
    long playlistAge;
    PlaylistStatus extraStatus;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long timeNow = System.currentTimeMillis();
        loader.load(this, filename);

        // A cancelled open returns null without setting a new status, so the status stays at
        // whatever the caller set. A failed open returns null with ERROR_LOADING.
        if (loader.isCancelled()) return playlist;
        if (loader.hasError()) {
          persistStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }

        // Example: with the default limit of 86,400,000 ms and a file timestamp 90,000,000 ms
        // before timeNow, the age exceeds the limit and the result is STALE with null.
        playlistAge = timeNow - loader.timestamp;

        if (maxAgeMilliSecs > 0){
          // A negative age, meaning a timestamp later than timeNow, also counts as stale.
          if ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)){
            persistStatus(PlaylistStatus.STALE);
            return playlist; //returns null;
          }
        }

        // The playlist is only read after the age check passes.
        playlist = loader.readPlaylist(this);
        persistStatus(PlaylistStatus.FRESH);
      } catch (FileNotFoundException fex) {
        extraStatus = PlaylistStatus.NOT_FOUND;
        persistStatus(extraStatus);
      } catch (IOException iex){
        iex.printStackTrace();
        extraStatus = PlaylistStatus.ERROR_LOADING;
        persistStatus(extraStatus);
      }
    }

    return playlist;
  }

  /****************************
   * Lifecycle                *
   ****************************/
  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A running save is left alone, so a save in progress is not cancelled when the service is
    // destroyed; a pending or running load or expansion is.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy. The cancel intent is still passed to super and queued, and
    // onHandleIntent ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding returns true during the file work.
        persistStatus(PlaylistStatus.LOADING);

        final String filenameLoad = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 1000 * 60 * 60 = 86,400,000 fits in an int and is widened to long.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 1000 * 60 * 60); //Default max age is 1 day = 24*1000*60*60 millisecs

        // For a null name broadcastError leaves out the filename extra; an empty name is sent as
        // an empty string.
        if ((filenameLoad == null) || ("".equals(filenameLoad))){
          persistStatus(PlaylistStatus.ERROR_LOADING);
          //Broadcast playlist load error
          broadcastError(filenameLoad, null);
         return;
        }


        Playlist playlist = loadPlaylist(filenameLoad, maxAgeMillisecs);
        // Cancellation overrides any status loadPlaylist set, FRESH included, and the loaded
        // playlist is discarded. An expander cancelled earlier in this instance also counts here.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
          persistStatus(PlaylistStatus.CANCELLED_LOADING);
          //Broadcast playlist load error
          broadcastError(filenameLoad, null);
          return;
        }

          //Broadcast playlist loaded or not loaded

        if (playlist != null) {
          if (playlist != null){
            Intent broadcastLoaded = new Intent();
            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only after a successful, uncancelled load.
            currentPlaylist = playlist;
            broadcastLoaded.putExtra(EXTRA_FILENAME, filenameLoad);
            sendBroadcast(broadcastLoaded);
          }
        } else{
          Intent broadcastNotLoaded = new Intent();
          broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist persisted, such as STALE, NOT_FOUND or ERROR_LOADING,
          // so receivers can tell why nothing was loaded.
          broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
          broadcastNotLoaded.putExtra(EXTRA_FILENAME, filenameLoad);
          sendBroadcast(broadcastNotLoaded);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        persistStatus(PlaylistStatus.EXPANDING);

        // This local shadows the static field, which is why the field is later assigned through
        // the class name.
        final Playlist currentPlaylist = Audio326382_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist == null) {
          persistStatus(PlaylistStatus.ERROR_EXPANDING);
          //Broadcast playlist expand error
          broadcastError(null, null);
          return;
        }
        final String currentPlaylistId = currentPlaylist.id;

        // Missing extras default to 0; getStringArray throws Resources.NotFoundException for 0 or
        // any id that is not a string array.
        final int iRawFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int iTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int iDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int iTrackNumbers = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        //If the expanded playlist is to be saved to file
        final String filenameExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
        // "".equals(null) is false, so a null filename with the flag set still requests a save,
        // and savePlaylist then records ERROR_SAVING.
        final boolean savePlaylist = (!"".equals(filenameExpandedPlaylist)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] tracknumbers;

        Resources resources;

        // Checked before any resources are read, so a cancel received earlier skips the expansion.
        if (cancelled){
          persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
          //Broadcast playlist expand error
          broadcastError(null, currentPlaylistId);
          playlist = null;
          return;
        }else if (currentPlaylist != null){
          resources = getResources();
          if (resources != null) {
            //Create the expander
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {

              files = resources.getStringArray(iRawFiles);
              titles = resources.getStringArray(iTitles);
              descriptions = resources.getStringArray(iDescriptions);
              tracknumbers = resources.getStringArray(iTrackNumbers);

              expander.description = currentPlaylist.description;
              expander.category = currentPlaylist.category;
              expander.author = currentPlaylist.author;
              expander.artwork = currentPlaylist.artwork;

              // The four arrays are passed in this order: files, titles, descriptions, track
              // types.
              playlist = expander.expand(files, titles, descriptions, tracknumbers).build();
            }
          }
        }

        //Right after the expansion, check whether it was cancelled
        if ((expander != null) && expander.isCancelled()){
          persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
          //Broadcast playlist expand error
          broadcastError(null, currentPlaylistId);
          return;
        }

        //Broadcast playlist expanded or expand error
        if (playlist != null) {
          // EXPANDED is persisted before the broadcast. An optional save then moves the status on
          // to SAVING and then SAVED or ERROR_SAVING.
          persistStatus(PlaylistStatus.EXPANDED);
          if (playlist != null){
            Intent broadcastExpanded = new Intent();
            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Sets the static field and not the local copy of the same name.
            Audio326382_PlaylistManager.currentPlaylist = playlist;
            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastExpanded);
          }
          if (savePlaylist) savePlaylist(playlist, filenameExpandedPlaylist);
        } else{
          persistStatus(PlaylistStatus.ERROR_EXPANDING);
          //Broadcast playlist expand error
          broadcastError(null, currentPlaylistId);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Saves the static current playlist; if it is null, savePlaylist records ERROR_SAVING.
        persistStatus(PlaylistStatus.SAVING);

        Playlist playlist = Audio326382_PlaylistManager.getCurrentPlaylist();
        String filenamePlaylistSave = intent.getStringExtra(EXTRA_FILENAME);

        //Save the expanded playlist
        savePlaylist(playlist, filenamePlaylistSave);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }


  /**
   * Updates the field first, so broadcastError and the not-loaded broadcast report the new status.
   * commit() writes synchronously, which is acceptable on the worker thread, and makes the value
   * visible to readStatus right away.
   */
  private void persistStatus(PlaylistStatus status){
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Sends this.status, so callers must persist the failing status before calling.
   */
  private void broadcastError(String filename, String playlistId){
    //Broadcast playlist error
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    //Either the filename or the playlist id - or null
    if (filename  != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    sendBroadcast(broadcast);
  }
}
