/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and can then save it. SAVE writes the current playlist to a file. Results
 * go out as broadcasts with the default category, and a loaded or expanded playlist becomes the
 * current playlist held in a static field. Each status change is also committed to shared
 * preferences so other components can query it with readStatus, while CANCEL is acted on in
 * onStartCommand so it can reach work already running on the worker thread.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320334_PlaylistManager extends IntentService
{
	// Intent actions
	public static final String ACTION_LOAD = "com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.CANCEL";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() as it stands when the broadcast is sent, so receivers can
	 * rebuild it with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.PLAYLIST_ID";
	
	// miscellaneous
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value given to setStatus; broadcasts read it, and onDestroy uses it to
	 * leave the loader alone during a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so cancel and onDestroy act on the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio320334_PlaylistManager ()
	{
		// The name labels the worker thread that IntentService creates.
		super ("Audio320334_PlaylistManager");
	}

	/**
	 * Static and unsynchronised; the worker thread replaces it after a successful load or expand,
	 * and other components may set it directly.
	 */
	static Playlist currentPlaylist ()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 1000*60*60*24 = 86,400,000 ms; a value of zero or less
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// If we were cancelled while loading, report the cancellation instead of the result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// loadPlaylist() can return null without an error (e.g. a stale file); that is reported as not loaded.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast is sent so receivers that call
							// currentPlaylist() already see the new playlist.
							currentPlaylist = playlist;
							outgoingIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(outgoingIntent);
						}
						return;
					}
					
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					outgoingIntent.putExtra(EXTRA_STATUS, status.name());
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(outgoingIntent);
					return;
				}

				// If we didn't return earlier, we weren't given a filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// filename may be null here, in which case broadcastError leaves out the filename
				// extra.
				broadcastError(filename, null);
				return;
			}
			
			// EXPAND
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the expansion works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Kept before expanding because playlist is overwritten with the result, which
					// may be null, and the error broadcasts still need the id.
					String playlistId = playlist.id;
					// Missing ids default to 0 and go straight to getStringArray, which throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING after EXPANDED.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If we were cancelled up to this point, report it and don't expand the existing playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else
					{
						playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypeResId);
					}

					// A cancel that arrives during expand() shows up here through
					// expander.cancel(), called from onStartCommand.
					if (expander == null || !expander.isCancelled())
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(outgoingIntent);
							}
	
							// Continue into save state if we've been asked to do that
							if (save)
							{
								// Runs on the same worker thread right after the EXPANDED
								// broadcast, so listeners get EXPANDED first and then SAVED or
								// ERROR.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					// If we were cancelled while expanding, report the cancellation and don't save.
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// If we didn't return earlier, there was no playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

			// SAVE
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before savePlaylist checks its inputs; a null current playlist or
				// a missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			// CANCEL - handled by onStartCommand(); nothing to do here.
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because IntentService runs queued intents one at a time, so a CANCEL
			// that waited for onHandleIntent would only arrive after the work it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// The loader is stopped by writing its state field directly, while the
					// expander offers cancel().
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Once stopSelf() has ended the service, onDestroy again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy ()
	{
		// Stop the loader if it's busy, unless we're currently saving.
		if (status != PlaylistStatus.SAVING)
		{
			// Skipped while SAVING, because savePlaylist also uses the loader field and the write
			// is left to finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// Stop expanding the playlist.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		// These helpers read the persisted status, not the field, so any component can call them
		// with its own context.
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE; setStatus writes the same file and key.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager", 0);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows, for receivers that call readStatus.
				edit.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId)
	{
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.ERROR");
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so every caller sets the status before calling this.
		outgoingIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the header read was
	 * cancelled or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String name, long maxAgeMillis)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load() runs, so the age is measured against the time the read
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, name);

				// If stale...
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: with the default 86,400,000 ms, a file stamped 25 hours earlier has
					// an age of 90,000,000 and is STALE, and a timestamp in the future gives a
					// negative age and is STALE too.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return ret;
						}
					}
				} else {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}

				// The rest of the playlist is read only after the header passed the cancel, error
				// and age checks.
				ret = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			// File not found
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist (Playlist playlist, String name)
	{
		// A null playlist or a null or empty name skips the write and goes straight to
		// ERROR_SAVING and the error broadcast.
		if (playlist != null && name != null && !"".equals(name))
		{
			// SAVING
			setStatus(PlaylistStatus.SAVING);
			
    		// Replaces the loader field, so a CANCEL during the save sets the state of this saving
    		// loader.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    		{
    			return;
    		}
			try
			{
				loader.save(this, name);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio320334_PlaylistManager.EXTRA_FILENAME, name);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				// An IOException falls through to the same ERROR_SAVING broadcast as invalid
				// input.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}

	private Playlist expandPlaylist (Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist ret = null;
		Resources res = this.getResources();
		if (res != null)
		{
			// Stored in the field before expand() runs so onStartCommand and onDestroy can cancel
			// it while it works.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null)
			{
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				// Playlist-level metadata is copied from the source playlist, and the tracks come
				// from the four resource arrays.
				expander.description = playlist.description;
				expander.artwork = playlist.artwork;
				expander.category = playlist.category;
				expander.genre = playlist.genre;
				ret = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return ret;
	}
}
