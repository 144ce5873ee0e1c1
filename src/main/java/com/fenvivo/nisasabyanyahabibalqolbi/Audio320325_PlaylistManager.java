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
 * <p>
 *     Handles loading and deserialising, expanding, and serialising a {@link Playlist} object.
 * </p>
 * <p>
 *     This is implemented as an Android IntentService that performs these actions as background
 *     tasks, and writes new status information to a related Shared Preference file.  Having them
 *     done here also allows the parent Activity to be killed, while the playlist continues to be
 *     loaded or saved.
 * </p>
 * <p>
 *     The shared playlist should be handled using the static methods:
 *     {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist(Playlist)}.
 * </p>
 */
public class Audio320325_PlaylistManager extends IntentService{

	//
	// Class attributes
	//
	// "Singleton" current Playlist state
	private static Playlist currentPlaylist = null;

	// Background task (or sub-service) management objects
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// "Internal" playlist status
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;


	//
	// Constructors
	//
	/**
	 * <p>
	 *     Default constructor, naming the service's worker thread.
	 * </p>
	 */
	public Audio320325_PlaylistManager(){
		// The name only labels the single worker thread on which onHandleIntent runs intents one
		// at a time, in arrival order.
		super("Audio320325_PlaylistManager");
	}


	//
	// Utility and helper methods
	//
	/**
	 * <p>
	 *     Gets the current, shared Playlist object.
	 * </p>
	 * <p>
	 *     This state is not directly associated with the Service instance, so it is easily
	 *     accessed from within or outside the Service context.
	 * </p>
	 * <p>
	 *     The actual PlaylistManager Service context itself is to handle the loading, parsing,
	 *     expanding, and serialising of the shared playlist.  This allows the parent
	 *     Activity to stop or be killed so that serialising the playlist object
	 *     itself does not need to be a blocking process on the UI thread.
	 * </p>
	 *
	 * @return This Service component's current Playlist, if set, or <code>null</code>
	 */
	static Playlist getCurrentPlaylist(){
		// Static, so the playlist outlives any one service instance and is shared by every caller
		// in the process.
		return currentPlaylist;
	}

	/**
	 * <p>
	 *     Instantiates a PlaylistLoader and gets a playlist using <code>filename</code> and
	 *     <code>maxAge</code> parameters.  Writes the resulting status to the shared preferences
	 *     after the loading is complete.
	 * </p>
	 * <p>
	 *     Note that if the playlist is stale it will <i>not</i> return a playlist object.
	 * </p>
	 *
	 * @param filename    {@link String}, playlist file name with file extension
	 * @param maxAge      <code>long</code> milliseconds, zero or negative value means do not test
	 *                    for stale file
	 *
	 * @return  A {@link Playlist} object, or <code>null</code> if there was an error
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		// Initialise return object to null reference and get a playlist loader instance
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Kept in the field as well so onStartCommand and onDestroy can cancel this load from the
		// main thread.
		this.loader = loader;

		// Try to catch the exceptions
		try{
			// Record the loader event time normally
			long loadEvent = System.currentTimeMillis();

			// And call the loader with the file name and service context parent
			this.loader.load(this, filename);

			// Only use the loaded data if the loader was neither cancelled nor failed
			if(!this.loader.isCancelled() && !this.loader.hasError()){
				// The freshness of the playlist is only tested for a positive maximum age
				long timeElapsed = (loadEvent - this.loader.timestamp);
				// A negative elapsed time (file timestamp later than the load) counts as stale.
				// Example: loadEvent 1,000,000 and timestamp 400,000 give 600,000 ms, fresh under
				// the default 86,400,000.
				if(maxAge <= 0 || (timeElapsed >= 0 && timeElapsed <= maxAge)){
					// Return the playlist object and set status
					playlist = this.loader.readPlaylist(this);
					this.writeStatus(PlaylistStatus.FRESH);
				} else{
					// The playlist is stale
					this.writeStatus(PlaylistStatus.STALE);
				}
			} else if(this.loader.hasError()){
				// The loader reported an error through its flag
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e){
			// Checked before IOException because FileNotFoundException is its subclass and would
			// otherwise be reported as ERROR_LOADING.
			this.writeStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e){
			// If there was an error, update the status
			e.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Return the playlist object
		return playlist;
	}

	/**
	 * <p>
	 *     Reads the last status recorded in the playlist manager's shared preferences.
	 * </p>
	 *
	 * @param context   {@link ContextWrapper}
	 *
	 * @return  {@link PlaylistStatus} enum constant, or {@link PlaylistStatus#UNKNOWN} if none
	 *          was recorded
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		// Initialise method variables
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;

		// Access the shared preferences resource
		SharedPreferences preferences = context.getSharedPreferences(
			"com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager", Context.MODE_PRIVATE);

		// Use the file to capture last status
		if(preferences != null && preferences.contains("STATUS")){
			// The stored string must be a PlaylistStatus constant name; renaming a constant makes
			// valueOf throw for values already saved.
			lastStatus = PlaylistStatus.valueOf(preferences.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()
			));
		}

		// Return the current state
		return lastStatus;
	}

	/**
	 * <p>
	 *     Sets the current, shared Playlist object.
	 * </p>
	 * <p>
	 *     This state is not directly associated with the Service instance, so it is easily
	 *     accessed from within or outside the Service context.
	 * </p>
	 * <p>
	 *     As with {@link #getCurrentPlaylist()}, the actual Service itself is to handle the loading,
	 *     parsing, expanding, and serialising of the shared playlist.
	 * </p>
	 *
	 * @param playlist   A {@link Playlist} object
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Sends the last status written by writeStatus, so callers must write the error status first.
	 * Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistID){
		// Broadcast error regarding playlist
		Intent intent = new Intent();
		intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());

		if(filename != null){
			intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null){
			intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(intent);
	}

	/**
	 * <p>
	 *     Creates the playlist serialised file, if the playlist is non-null and the filename is
	 *     non-null and not an empty String, and sets the last status to
	 *     {@link PlaylistStatus#SAVED}, otherwise {@link PlaylistStatus#ERROR_SAVING}.
	 * </p>
	 *
	 * @param playlist {@link Playlist} to save to file
	 * @param filename {@link String}, playlist file name
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// Check for valid playlist and filename parameters
		if(playlist == null || filename == null || "".equals(filename)){
			// Set error status and return
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);

			return;
		}

		// Otherwise update status and get a new loader instance for saving the shared playlist
		this.writeStatus(PlaylistStatus.SAVING);
		// SAVING is recorded before this loader replaces the field, so onDestroy sees SAVING and
		// lets the save finish.
		this.loader = new Playlist.PlaylistLoader(playlist);

		// Check for invalid loader object
		if(this.loader == null){
			return;
		}

		// Otherwise, try to save the playlist
		try{
			// The same filename must later be passed to LOAD to read this file back.
			this.loader.save(this, filename);
		} catch(IOException e){
			e.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);

			return;
		}

		// Set status, broadcast appropriate events, and return
		this.writeStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

		this.sendBroadcast(intent);
	}

	/**
	 * <p>
	 *     Records the new status in this instance and commits it to the playlist manager's
	 *     shared preferences.
	 * </p>
	 *
	 * @param status {@link PlaylistStatus} status level to record
	 */
	private void writeStatus(PlaylistStatus status){
		// Set on the instance first so broadcastError and onDestroy see it even when no
		// preferences are returned.
		this.status = status;

		// Must match the file name in readStatus, or readers see UNKNOWN.
		SharedPreferences preferences = this.getSharedPreferences(
			"com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager", Context.MODE_PRIVATE);

		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call after writeStatus returns sees
				// the new value; this runs on the worker thread.
				editor.commit();
			}
		}
	}


	//
	// Static utility and helper methods
	//
	/**
	 * <p>
	 *     Checks if the playlist is currently expanding, according to the status recorded in
	 *     the shared preferences.
	 * </p>
	 *
	 * @param context	{@link ContextWrapper} from client
	 *
	 * @return  <code>true</code>, if the playlist is currently expanding, else <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context){
		// Reads the persisted status, so it works from any context without a reference to the
		// running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 *     Checks if the playlist is currently loading or expanding, according to the status
	 *     recorded in the shared preferences.
	 * </p>
	 *
	 * @param context 	{@link ContextWrapper}
	 *
	 * @return          <code>true</code>, if the playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 *     Checks if the playlist is currently saving or expanding, according to the status
	 *     recorded in the shared preferences.
	 * </p>
	 *
	 * @param context {@link ContextWrapper}
	 *
	 * @return  <code>true</code>, if the playlist is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	//
	// Android instance event listeners (and overridden handlers)
	//
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onDestroy(){
		// Cancel a running loader unless the playlist is being saved
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() ||
			this.loader.isPending())){
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())){
			this.expander.cancel();
		}

		super.onDestroy();
	}


	//
	// Android instance event listeners (and overridden handlers)
	//
	/**
	 * <p>
	 *     Handles the load, expand and save actions, writing the resulting status and
	 *     broadcasting the outcome.
	 * </p>
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		// Return immediately if there is no intent
		if(intent == null){
			return;
		}

		// Get playlist action
		String action = intent.getAction();

		if("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.LOAD".equals(action)){
			// Update our status
			this.writeStatus(PlaylistStatus.LOADING);

			// Get filename and max age parameters
			String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86,400,000 ms, that is 24 hours; zero or negative skips
			// the staleness test.
			long maxAge = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);

			// If filename is null or empty, update our status
			if(filename == null || "".equals(filename)){
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);

				return;
			}

			// If we didn't return, load the playlist and check for cancellation status
			Playlist playlist = this.loadPlaylist(filename, maxAge);

			// Cancellation overrides whatever status loadPlaylist wrote, even if a playlist was
			// returned.
			if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
				(this.expander != null && this.expander.isCancelled())){
				this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);

				return;
			}

			// Otherwise, broadcast events for either the LOADED or NOT_LOADED cases
			// Note that this will be null if the version is stale or if there was an error
			boolean updated = playlist != null;

			if(updated){
				// Broadcast load success events and return
				Intent success = new Intent();
				success.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_LOADED");
				success.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist get the new one.
				this.setCurrentPlaylist(playlist);
				success.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

				this.sendBroadcast(success);

				return;
			}

			// Otherwise, broadcast unsuccessful events and return
			Intent failed = new Intent();
			failed.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			failed.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist so receivers can tell
			// why nothing loaded.
			failed.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", this.status.name());
			failed.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);

			this.sendBroadcast(failed);

			return;
		} else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.EXPAND".equals(action)){
			// Update status and grab the current playlist
			this.writeStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist was last set by a load, an expansion or
			// setCurrentPlaylist.
			Playlist basePlaylist = this.currentPlaylist;

			// Without a current playlist there is nothing to expand
			if(basePlaylist == null){
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);

				return;
			}

			// Declare variables from parameter extras
			int target = 0, labels = 0, desc = 0, filters = 0;
			String filename = "";
			boolean saveAfterUpdating = false;

			// Set expanded playlist to null
			Playlist expandedPlaylist = null;
			// Captured before expansion so the error broadcasts can name the original playlist.
			String playlistID = basePlaylist.id;

			// Get parameter extras
			target = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
			labels = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
			desc 	 = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			filters = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test, and savePlaylist then records ERROR_SAVING.
			saveAfterUpdating = !("".equals(filename)) && intent.getBooleanExtra(
				"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
			);

			// Check this client's cancelled status
			if(this.cancelled){
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistID);

				return;
			}

			// Otherwise, grab Resources and create the expander sub-service
			if(basePlaylist != null){
				Resources resources = this.getResources();
				if(resources != null){
					this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					Playlist.PlaylistExpander expander = this.expander;

					// If the expander isn't null, expand the playlist and set the new reference
					if(expander != null){
						String[] targets = resources.getStringArray(target),
									 titles 	= resources.getStringArray(labels),
									 details  = resources.getStringArray(desc),
									 filt  		= resources.getStringArray(filters);

						expander.basePath = basePlaylist.basePath;
						expander.album = basePlaylist.album;
						expander.artist = basePlaylist.artist;
						expander.genre = basePlaylist.genre;

						expandedPlaylist = expander.expand(targets, titles, details, filt).build();
					}
				}
			}

			// Check for early expander termination
			if(expander != null && expander.isCancelled()){
				this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistID);

				return;
			}

			// Check for error or success
			if(expandedPlaylist != null){
				boolean validExpansion = expandedPlaylist != null;

				// Write success status and broadcast expanded events
				this.writeStatus(PlaylistStatus.EXPANDED);
				if(validExpansion){
					Intent expanded = new Intent();
					expanded.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					this.setCurrentPlaylist(expandedPlaylist);
					expanded.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					this.sendBroadcast(expanded);
				}
				// Save the expanded playlist to file, if requested
				if(saveAfterUpdating){
					this.savePlaylist(expandedPlaylist, filename);

					return;
				}
			} else{
				this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistID);

				return;
			}
		} else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.SAVE".equals(action)){
			// Update status
			this.writeStatus(PlaylistStatus.SAVING);

			// Save the current playlist to file
			String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// SAVE writes the shared playlist; if none is set, savePlaylist records ERROR_SAVING
			// and broadcasts the error.
			this.savePlaylist(this.currentPlaylist, filename);
		} else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.CANCEL".equals(action)){
			// Cancellation is handled in onStartCommand()
			return;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Handle the cancel action before it is queued
		if(intent != null && "com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			// Set the cancelled flag
			this.cancelled = true;

			// Cancel the loader and the expander
			if(this.loader != null){
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(this.expander != null){
				this.expander.cancel();
			}

			// Then stop the service
			this.stopSelf();
		}
		// Call the super method so that the intent is dispatched to onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}
}
