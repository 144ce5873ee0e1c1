/*
 * An IntentService that loads, expands and saves one shared static playlist on its worker thread,
 * and also handles CANCEL. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can check progress through the static is... methods
 * without a service instance. LOAD reads a file through Playlist.PlaylistLoader and applies an age
 * check. EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. Results go out as LOADED, NOT_LOADED,
 * EXPANDED, SAVED or ERROR broadcasts, while CANCEL is acted on in onStartCommand before its
 * intent is queued.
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
 * This service manages playlists (loading, saving, expanding)
 */
public class Audio268458_PlaylistManager extends IntentService{

	/**
	 * Used for both loading and saving, and replaced on each use. It is volatile because
	 * onStartCommand and onDestroy change its state from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio268458_PlaylistManager() {
		super("Audio268458_PlaylistManager");
	}

	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playList){
		currentPlaylist = playList;
		
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus plStatus = readStatus(context);
		if(plStatus == PlaylistStatus.EXPANDING){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus plStatus = readStatus(context);
		if(plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus plStatus = readStatus(context);
		if(plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hits an IO error.
	 * Cancelled loads leave the status as set by the caller. Failed loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge){
		
		Playlist result = null;
		// A fresh loader on every call means a CANCEL arriving now marks this load and not an
		// earlier save.
		this.fileHandler = new Playlist.PlaylistLoader();

		if(this.fileHandler != null){
			try {
				// Taken before the load, so the file's age is measured from when loading started.
				long now = System.currentTimeMillis();
				this.fileHandler.load(this, fileName);
				// A cancelled load returns null and leaves the status alone, so the caller's
				// cancellation check can set CANCELLED_LOADING.
				if(this.fileHandler.isCancelled() || this.fileHandler.hasError()){
					if(!this.fileHandler.isCancelled()){
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// check if file is too old
				long fileAge = now - this.fileHandler.timestamp;
				// A maxAge of zero or less turns the check off, and a negative age (a timestamp in
				// the future) counts as stale. Example: maxAge 86400000 and a file written 25
				// hours earlier gives fileAge 90000000, which is greater than maxAge, so the
				// status becomes STALE.
				if((maxAge > 0) && (fileAge < 0 || fileAge > maxAge)){
					// playlist too old
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}
				// Get the Playlist object that was loaded
				result = this.fileHandler.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.action.LOAD".equals(action)){
				// LOAD playlist
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				final long maxAge = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// With a null name, the error broadcast carries no FILENAME extra.
				if(fileName == null || "".equals(fileName)){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = this.loadPlaylist(fileName, maxAge);
				// Checked after the load returns, so a cancel from any of the three sources
				// replaces whatever status loadPlaylist set with CANCELLED_LOADING.
				if(this.cancelRequested || (this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				}
				else{
					if(newPlaylist != null){
						if(newPlaylist != null){
							// playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else{
						// playlist wasn't loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason set by loadPlaylist, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.action.EXPAND".equals(action)){
				// EXPAND playlist
				this.setStatus(PlaylistStatus.EXPANDING);
				// Taking a snapshot of the static reference keeps the parent fixed even if
				// setCurrentPlaylist runs during expansion.
				Playlist parentPlaylist = currentPlaylist;
				String parentId = null;
				if(parentPlaylist != null){
					parentId = parentPlaylist.id;
				}
				else{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				// All four ids default to 0 when absent, and 0 names no resource.
				final int newFilesResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int newTitlesResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int newDescriptionsResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int newTrackTypesResId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
				// A null file name still passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist newPlaylist = null;
				// Cancellation is checked before any resources are read.
				if(this.cancelRequested){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, parentPlaylist.id);
					return;
				}
				else{
					if(parentPlaylist != null){
						Resources resources = this.getResources();
						if(resources != null){
							// The expander starts from the parent's id and title. Description,
							// category, author and location are copied next, and expand receives
							// the four resource arrays before build produces the playlist.
							this.expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
							if(this.expander != null){
								final String[] newFiles = resources.getStringArray(newFilesResId);
								final String[] newTitles = resources.getStringArray(newTitlesResId);
								final String[] newDesc = resources.getStringArray(newDescriptionsResId);
								final String[] newTrackTypes = resources.getStringArray(newTrackTypesResId);

								this.expander.description = parentPlaylist.description;
								this.expander.category = parentPlaylist.category;
								
								this.expander.author = parentPlaylist.author;
								this.expander.location = parentPlaylist.location;
								newPlaylist = this.expander.expand(newFiles, newTitles, newDesc, newTrackTypes).build();
							}
						}
					}
				}
				// A cancel during expand wins over any playlist it returned.
				if(this.expander != null && this.expander.isCancelled()){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, parentId);
					return;
				}
				if(newPlaylist != null){
					this.setStatus(PlaylistStatus.EXPANDED);
					if(newPlaylist != null){
						// playlist was expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}
					if(saveAfterExpanding){
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so after an expand with save the final status is a save
						// status, not EXPANDED.
						this.savePlaylist(newPlaylist, fileName);
					}
				}
				else{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, parentId);
				}
				
				return;
				
			}
			else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.action.SAVE".equals(action)){
				// SAVE playlist
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null one ends in ERROR_SAVING.
				Playlist playList = currentPlaylist;
				this.savePlaylist(playList, intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME"));
			}
			else if("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.action.CANCEL".equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	private void savePlaylist(Playlist playList, String fileName){
		// Returns before replacing fileHandler, so a bad request leaves the previous loader in
		// place.
		if(playList == null || fileName == null || "".equals(fileName)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces fileHandler with a loader that wraps the playlist; onDestroy does not cancel it
		// while the status is SAVING.
		this.fileHandler = new Playlist.PlaylistLoader(playList);
		if(this.fileHandler == null){
			return;
		}
		try {
			this.fileHandler.save(this, fileName);
			// Reached only if save did not throw.
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
			this.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
		
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and private mode (0) as setStatus. A missing key gives
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager", 0);
		if(prefs != null){
			if(prefs.contains("STATUS")){
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
		
	}
	
	
	/**
	 * Sets the field first so later broadcasts use it. commit writes synchronously, so readStatus
	 * sees the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager", 0);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
			
		}

	}
	
	
	/**
	 * The STATUS extra is always included. FILENAME and PLAYLIST_ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null){
			broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null){
			broadcastIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * Runs on the main thread, so CANCEL can mark a load or expansion still running on the worker.
	 * The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			if("com.fenvivo.nisasabyanyahabibalqolbi.Audio268458.PlaylistManager.action.CANCEL".equals(action)){
				// CANCEL was requested, so stop everything!
				this.cancelRequested = true;
				if(this.fileHandler != null){
					// The loader is cancelled by setting its state directly; the expander has its
					// own cancel method.
					this.fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(this.expander != null){
					this.expander.cancel();
				}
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
		// A loader in use while the status is SAVING is left alone. Pending or running loads and
		// expansions are cancelled.
		if(this.status != PlaylistStatus.SAVING){
			if(this.fileHandler != null){
				if(this.fileHandler.isPending() || this.fileHandler.isRunning()){
					this.fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if(this.expander != null){
			if(this.expander.isPending() || this.expander.isRunning()){
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	
	
}
