package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s on a background
 * {@link Thread}. <br />
 * The current {@link Playlist} is kept in a static field instead of being handed out through a binder.
 */
public class Audio320260_PlaylistManager extends IntentService {
	
	/**
	 * Stores current {@link Playlist} data (loaded or expanded) so it can be accessed by clients.
	 * <br /><br />
	 * Static so it persists between runs of this service.
	 */
	private static Playlist currentPlaylist;
	
	/** Current status; {@link #updateStatus(PlaylistStatus)} also writes it to shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Whether we want the {@link Playlist} to be cancelled. */
	private volatile boolean cancelled;
	
	/** Loads and saves the {@link Playlist}. See {@link #loadPlaylist(String, long)}. */
	private volatile Playlist.PlaylistLoader cache;
	
	/** The expander for the current {@link Playlist}. */
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * The name passed to super names the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio320260_PlaylistManager() {
		super("Audio320260_PlaylistManager");
	}
	
	
	/**
	 * @return The static {@link #currentPlaylist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Sets the static {@link #currentPlaylist}.
	 * @param current See {@link #currentPlaylist}.
	 */
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	
	/**
	 * Checks the current {@link PlaylistStatus} {@link #readStatus}.
	 * @return Whether the stored status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper w) {
		return (readStatus(w) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks the current {@link PlaylistStatus} {@link #readStatus}.
	 * @return Whether the {@link Playlist} is in the process of loading or expanding in the background.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		final PlaylistStatus s = readStatus(w);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Checks the current {@link PlaylistStatus} {@link #readStatus}.
	 * @param w {@link ContextWrapper} for {@link #readStatus(ContextWrapper)}.
	 * @return Whether we are currently expanding or saving the {@link Playlist}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper w) {
		final PlaylistStatus s = readStatus(w);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Obtains the status from shared prefs.
	 * @param w The {@link ContextWrapper} calling this method.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper w) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// read the last stored status from shared preferences
		SharedPreferences s = w.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager", MODE_PRIVATE);
		
		if (s != null &&
				s.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a status
			status = PlaylistStatus.valueOf(s.getString("STATUS", status.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Writes {@link #status} to shared preferences so other classes know the status without needing to access instance
	 * variables of this class.
	 * @param status The new status.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is set before the preferences because broadcastError sends this field, so
		// callers must update the status before broadcasting.
		this.status = status;
		
		// write status to shared preferences so other classes can read it
		SharedPreferences s = getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager", MODE_PRIVATE);
		
		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus on any thread sees the new status
				// before the next broadcast goes out.
				e.commit();
			}
		}
	}
	
	
	/**
	 * Returns null when the loader is cancelled or fails, or the file is stale, missing or
	 * unreadable. The status stays LOADING after a cancel; a failure sets ERROR_LOADING. A maxAge
	 * of 0 or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// first load the playlist cache from device storage
		Playlist pl = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel a load that is in progress.
		cache = new Playlist.PlaylistLoader();
		
		if (cache != null) {
			try {
				// Taken before load, so time spent reading does not count toward the age. With
				// maxAge 86400000 (24 h), a file written 25 hours earlier gives t = 90000000 and
				// is STALE.
				final long now = System.currentTimeMillis();
				cache.load(this, filename);
				
				if (cache.isCancelled() ||
						cache.hasError()) {
					if (cache.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					// return no playlist
					return pl;
				}
				
				// check the age of the saved playlist
				final long t = now - cache.timestamp;
				
				// A negative t means lastModified is later than now; that is treated as stale too.
				if (maxAge > 0 &&
						(t < 0 ||
								t > maxAge)) {
					// file is too old or in the future; return no playlist
					updateStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				// once the file has been loaded, get its Playlist object
				pl = cache.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	
	/**
	 * Saves the {@link Playlist} to a file in context private files for use the next time the app starts.
	 * @param p The {@link Playlist} to save.
	 * @param filename The filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null or empty filename fails at once; broadcastError leaves out the null filename
		// extra.
		if (p == null ||
				filename == null ||
				filename.equals("")) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy does not cancel this loader.
		cache = new Playlist.PlaylistLoader(p);
		
		if (cache != null) {
			try {
				cache.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that call readStatus see it.
				updateStatus(PlaylistStatus.SAVED);
				
				// broadcast
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * Sends the current status field as the STATUS extra. The filename and id extras are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String id) {
		// broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (id != null) {
			broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast(broadcast);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Cancels loading (if not in the process of saving) and expanding.
	 */
	@Override
	public void onDestroy() {
		// cancel the cache and expander
		if (status != PlaylistStatus.SAVING &&
				cache != null &&
				(cache.isPending() ||
						cache.isRunning())) {
			// The loader is cancelled by setting its state directly.
			cache.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Intents are handled one at a time on the worker thread, in the order they arrive. Cancel
	 * requests are acted on earlier, in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
	
		if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.action.LOAD".equals(action)) {
			// load ----------------------------
			updateStatus(PlaylistStatus.LOADING);
			
			final String f = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// By default a saved playlist older than one day (86400000 ms) is rejected. Pass 0 to
			// accept any age.
			final long maxAge = intent.getLongExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (f == null ||
					f.equals("")) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(f, null);
				return;
			}
			
			final Playlist pl = loadPlaylist(f, maxAge);
			
			// A cancel can arrive from onStartCommand on the main thread while the load runs. It
			// overrides any loaded result.
			if (cancelled ||
					(cache != null &&
							cache.isCancelled()) ||
					(expander != null &&
							expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(f, null);
				return;
			}
			
			// The STATUS extra tells the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after
			// a cancelled or failed load.
			if (pl == null) {
				// broadcast
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", f);
				sendBroadcast(broadcast);
				return;
			}
			
			if (pl != null) {
				// broadcast
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is set before sending, so receivers calling getCurrentPlaylist
				// get the new playlist.
				currentPlaylist = pl;
				broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", f);
				sendBroadcast(broadcast);
			}
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.action.EXPAND".equals(action)) {
			// expand ----------------------------
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			// Read once into a local so a concurrent setCurrentPlaylist cannot change the source
			// during expansion.
			Playlist source = currentPlaylist;
			
			if (source == null) {
				// nothing loaded to expand
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String sourceId = (source != null) ? source.id : null;
			// All four resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			final int filesId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME");
			// Only an empty filename disables saving here. A null filename still saves, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (source != null) ? source.id : null);
				return;
			} else if (source != null) {
				Resources r = getResources();
				
				if (r != null) {
					// Kept in a field so a cancel can reach the expander while build() runs.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					
					if (expander != null) {
						final String[] files = r.getStringArray(filesId);
						final String[] titles = r.getStringArray(titlesId);
						final String[] descriptions = r.getStringArray(descriptionsId);
						final String[] trackTypes = r.getStringArray(trackTypesId);
						
						// copy the playlist settings to the expander
						expander.baseUrl = source.baseUrl;
						expander.album = source.album;
						expander.artist = source.artist;
						expander.year = source.year;
						
						pl = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// A cancel during expansion reports CANCELLED_EXPANDING even when build() returned a
			// playlist.
			if (expander != null &&
					expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			
			if (pl != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				
				if (pl != null) {
					// broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = pl;
					broadcast.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					sendBroadcast(broadcast);
				}
				
				// save after the expanded playlist has been broadcast
				if (saveAfterExpanding) {
					// Saving runs after the broadcast, so clients get the playlist without waiting
					// for the write. The status then moves to SAVED or ERROR_SAVING.
					savePlaylist(pl, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.action.SAVE".equals(action)) {
			// save ----------------------------
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever the static playlist holds. If it is null, ERROR_SAVING is reported.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME"));
		} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.action.CANCEL".equals(action)) {
			// cancel ----------------------------
			// handled in onStartCommand
		}
	}
	
	
	/**
	 * Handles cancel requests right away, before queued intents reach {@link #onHandleIntent(Intent)}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every startService call, so a cancel takes effect while an
		// earlier intent is still being handled.
		if (intent != null &&
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320260.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (cache != null) {
				cache.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf() with no id stops the service even with intents still queued.
			stopSelf();
		}
			
		// super still queues this intent, and onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
