/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, picking the job from the intent's action in onHandleIntent. Each step records its
 * progress through setStatus, which writes the status to private SharedPreferences so Activities
 * can poll it through readStatus and the is* helpers. Each step then reports its result or error
 * by broadcast. The static currentPlaylist is the shared result: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag a running loader or expander while the worker thread is busy.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268465_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it for the STATUS extra,
	 * so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so Activities can read or replace it through getCurrentPlaylist and
	 * setCurrentPlaylist without binding to the service.
	 */
	private static Playlist currentPlaylist;
	// the running playlist loader task
	private volatile Playlist.PlaylistLoader loader;
	// the running playlist expander task
	private volatile Playlist.PlaylistExpander expander;
	// flag to request a cancellation request on running loader/expander tasks
	private volatile boolean cancelled;
	
	public Audio268465_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio268465_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. On cancel the status
	 * is left unchanged; the other cases set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		// Kept in a field so a CANCEL handled in onStartCommand can reach the running loader.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so age is measured from the request time.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled load returns null without changing status, leaving onHandleIntent to set
			// CANCELLED_LOADING.
			if (this.loader.isCancelled() || this.loader.hasError()) {
				if (this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			long modified = this.loader.timestamp;
			long age = now - modified;
			// A value of zero or less turns the age check off; a negative age (timestamp in the
			// future) also counts as stale. Example: with the one-day default of 86400000, a file
			// written 25 hours earlier has age 90000000 and is reported STALE.
			if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is only built after the freshness check passes.
			p = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	// requires a Context instance: usable by Activities directly
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the STATUS key must match the ones setStatus writes.
		SharedPreferences settings = ctx.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored name that no longer matches
				// a constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An error broadcast is still sent here; its filename extra is left out when filename is
		// null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send error broadcast
			broadcastError(filename, null);
			return;
		}
		// Set even when the SAVE action already set it, because the EXPAND path also arrives here;
		// onDestroy checks this value to decide whether to cancel the loader.
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a CANCEL arriving during the save also sets this loader's
		// state to CANCELLED.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The success broadcast carries only the filename; receivers get the playlist itself
			// from getCurrentPlaylist.
			broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send broadcast of error
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save current status to preferences to make it accessible to clients
		SharedPreferences settings = this.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager",
				MODE_PRIVATE);
		// save status
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is already stored when the
				// broadcast that usually follows is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so the status extra shows which failure or cancellation
		// happened.
		broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	// requires a Context instance: usable by Activities directly
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	// requires a Context instance: usable by Activities directly
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// requires a Context instance: usable by Activities directly
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// request cancellation of running long tasks
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				// set state to request cancellation
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// LOAD: the status moves from LOADING to FRESH, STALE, NOT_FOUND, ERROR_LOADING or
		// CANCELLED_LOADING.
		if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.LOAD".equals(action)) {
			// loading playlist from file
			setStatus(PlaylistStatus.LOADING);
			String filename = 
					intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// duration after which the file is considered stale
			long maxAgeMilliSecs = 
					intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
											86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the result, so a playlist that did load is still
			// dropped if a cancel was requested meanwhile.
			if (this.cancelled || 
					((this.loader != null && this.loader.isCancelled()) || 
					 (this.expander != null && this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// send broadcast with no playlist and cancelled status value
				broadcastError(filename, null);
				return;
			}
			// The status extra tells receivers which reason applies: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (p == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			}
			if (p != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = p;
				// broadcast with filename value
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.EXPAND".equals(action)) {
			// expand current playlist's items
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			Playlist input = currentPlaylist;
			if (input ==  null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = input.id;
			// Each resource id defaults to 0 when the extra is absent and is passed as is to
			// getStringArray.
			int filesResId =
					intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId =
					intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId =
					intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
			int typesResId =
					intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// save the extended playlist after expanding
			String filename = 
					intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a missing filename with the flag set still asks for a
			// save, which savePlaylist then reports as ERROR_SAVING.
			boolean saveOnCompletion =
					(!"".equals(filename)) && 
						intent.getBooleanExtra(
								"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// send broadcast with no playlist and cancelled status value
				broadcastError(null, input.id);
				return;
			} else if (input != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and title; creator, info, annotation and image are
					// copied from the input before expand and build produce the result.
					this.expander = new Playlist.PlaylistExpander(
											input.id, input.title);					
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions =
								res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						this.expander.creator = input.creator;
						this.expander.info = input.info;
						this.expander.annotation = input.annotation;
						this.expander.image = input.image;
						// expand the playlist with the info supplied
						expanded = expander.expand(files, titles, 
										descriptions, types).build();
					}
				}
			}
			// Checked after expansion so a cancel received during expand wins over any partial
			// result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers reading getCurrentPlaylist see
					// the expanded playlist.
					currentPlaylist = expanded;
					// send broadcast with playlist's id
					broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast; the final stored status then becomes SAVED or
				// ERROR_SAVING rather than EXPANDED.
				if (saveOnCompletion) {
					savePlaylist(expanded, filename);
				}
			} else {
				// error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// send broadcast with no playlist and error status value
				broadcastError(null, playlistId);
			}
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
		// why cancellation works here; the CANCEL intent is still queued by super and later
		// ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.CANCEL".equals(action)) {
				// request cancellation and stop service
				this.cancelled = true;
				if (this.loader != null) {
					// set state to request cancellation
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which requests cancellation of any
				// task still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
