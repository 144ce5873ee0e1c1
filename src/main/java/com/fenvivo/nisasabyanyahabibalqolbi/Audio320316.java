/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps a seek bar,
 * time labels, title text and the play, pause, shuffle and repeat buttons in step with playback.
 * The playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * saved and expanded by Audio320316_PlaylistManager, which reports back through broadcasts handled
 * by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into UI updates, but
 * only while the service is playing this activity's playlist. Context-menu entries can set a track
 * as a ringtone, notification or alarm sound through SetRingtoneService once permissions are
 * granted, share it, or fetch its metadata into dialogs. Shuffle mode, repeat mode and list
 * position persist in shared preferences between instances.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click, item-click and context-menu listener; refreshList passes
 * this instance to PlaylistAdapter in all three roles, and every callback reads the shared
 * playlist and audioService fields.
 */
public class Audio320316 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Stays -1 until onCreate looks it up through AppInfo; the share paths use it to name the app
	 * when there is no track text.
	 */
	int appNameId = -1;

	private static boolean enabled = true;

	/**
	 * Together with pendingTrackIndex, holds a sound request (type 1 ringtone, 2 notification, 3
	 * alarm, plus the playlist index) while a permission prompt or the write-settings screen is
	 * open; -1 in both means nothing is pending, and every way out of a prompt resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	// current song and player type
	private Playlist playlist;
	/**
	 * Replaced from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Created on first use by showToast and then reused, so a new shuffle or repeat message
	 * replaces the previous text on the same Toast.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
	 * music controls layout.
	 */
	private int toolbarColor;
	/**
	 * These starting values are overwritten by applyThemeColors in onCreate; activeColor tints the
	 * transport buttons and time and title text and marks an enabled shuffle or repeat indicator,
	 * while inactiveColor marks an indicator that is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Audio service
	private AudioService audioService;
	/**
	 * audioBound is true only between onServiceConnected and onStop or a disconnect. bindRequested
	 * is set as soon as bindService is called, so onStart and playTrack do not bind twice and
	 * onStop unbinds even when the connection has not arrived yet.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * When the service connects, the activity takes the service object from the binder, refreshes
	 * the UI and reconciles playlists. If the service holds the same playlist, the activity adopts
	 * the service's instance, which keeps its position and state, and gives it to the adapter. If
	 * the service has no playlist or an empty one, it receives the activity's playlist. If the
	 * service holds a different non-empty playlist, that playlist is left alone. Autoplay is
	 * turned off in both handover cases.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			// update control buttons and track info, if we're playing
			updatePlaybackUi();
			// A paused service at connect time means the activity has come back to a paused track,
			// so the current time starts blinking right away instead of waiting for the next state
			// broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// blink the current time while paused
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// take over the service playlist if it is the same as ours
					if (playlist.isSameAs(servicePlaylist)) {
						// replace playlist and position
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
	
						// replace adapter's playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// use current playlist from user interface
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A play request recorded before the service and playlist were both available
				// starts the first track here and is then cleared, so it runs only once.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

			// The indicators are taken from the saved preferences rather than from the service, so
			// they match what setShuffleMode and setRepeatMode last stored.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};


	// Audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private AudioCacheStore cacheObserver;
	/**
	 * When the cache service connects, it loads its state from the file Audio320316_cache.dat; a
	 * disconnect also drops cacheObserver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio320316_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// current playing time
	private SeekBar seekBar;
	/**
	 * The view references below are looked up lazily by their setters and cleared in onStop, so
	 * after a restart they are found again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	// current track text
	private TextView trackTitleView;

	private ImageButton playButton, pauseButton;

	// Handles blinking of current time
	private Blinker blinker = new Blinker(new Runnable() {
         @Override
         public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
         }
     });

	/**
	 * Constructed along with the activity on the main thread, so runnables that metadata callbacks
	 * post here run on the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	// updates the progress once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	private CacheSyncTask cacheSyncTask;

	private boolean timeVisible = false;

	/**
	 * All are fixed at true here. They decide which context-menu entries onCreateContextMenu adds
	 * and whether the share action stays in the options menu, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;

	/**
	 * Contents of the track info dialog. They are saved to and restored from the instance bundle,
	 * so the dialog can be rebuilt after recreation with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;
	AudioItem trackInfoItem;

	/**
	 * The metadata lookup currently running, if any. It is cancelled in onDestroy or when the
	 * progress dialog is cancelled, and cleared by showTrackInfo and resetTrackInfo.
	 */
	InfoTaskBase infoTask;

	/**
	 * Compared against a live stream URL by isNewBadHtml to decide whether to fetch metadata; it
	 * is restored from the bundle key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True while track info dialog 2 is meant to be up; updateTrackInfoViews fills its views only
	 * in that state.
	 */
	boolean showingTrackInfo;

	/**
	 * playlistExpandable chooses between manager-driven loading and a playlist built directly from
	 * resources, and it also gates onRestart and onStop. retainingInstance is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance, playlistExpandable, pendingPlay;

	/**
	 * Mirrors the last text given to setTrackTitle. It survives recreation through the bundle, and
	 * the receiver compares it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * Reconciles the cache service's entries with the activity's playlist on a background thread.
	 * It clears cached flags, starts queued downloads, and sets PLAYING, STREAMING, PAUSED or
	 * STOPPED status from the player. owner must be assigned before execute, because every step
	 * reads the activity through it. The result tells onPostExecute whether the list needs to be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
		Audio320316 owner;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean changed = false;

			// Both the playlist and the bound cache service are required; with either one missing,
			// the task reports no change.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean deleteExpired = CachePrefs.isCacheEnabled();
				boolean downloadUpcoming = CachePrefs.isAutoDownloadEnabled();
				// With a player present, only the item the service is currently playing can be
				// marked as playing. When the service runs another playlist, each item is compared
				// with AudioItem.empty() instead of the service's current item.
				if (owner.audioService != null) {
					// check the current item's playlist
					boolean currentPlaylist = owner.playlist.isSameAs(
						owner.audioService.getPlaylist());

					// get current item
					AudioItem currentItem = (currentPlaylist ?
						owner.audioService.getCurrentItem() : AudioItem.empty());

					// iterate through the current playlist
					int size = owner.playlist.size();
					// isCancelled is checked on every item so the cancel(true) call in onStop ends
					// the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.url;
						boolean currentItemMatch = item.matches(currentItem);

						// handle cache item
						if (owner.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
							// marked as cached; make sure it still is
							if (cacheItem.cached && !(deleteExpired && owner.isCachedFilePresent(key))) {
								owner.audioCacheService.setCached(key, false);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry is downloaded only when auto-download is enabled and
							// the item is cacheable and not live. Otherwise an entry still shown
							// as PLAYING or STREAMING that is not the player's current item is set
							// to STOPPED.
							if (downloadUpcoming && state == CacheItem.CacheState.QUEUED) {
								// download queued items that are not live streams
								if (item.isCacheable() && !item.type.isLive()) {
									owner.audioCacheService.downloadAudio(
										item.url, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
							state == CacheItem.CacheState.STREAMING) &&
							(!currentPlaylist || !currentItemMatch)) {
								// not the current item of the current playlist; set status to stopped
								owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// handle ongoing status
						if (currentPlaylist && currentItemMatch) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// only check whether cached items are still cached
					int size = owner.playlist.size();
					// Without a player, only the cached flag is checked, using the same file test
					// as above.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.url;

						if (owner.audioCacheService.hasItem(key) &&
						owner.audioCacheService.getCacheItem(key).cached &&
						!(deleteExpired && owner.isCachedFilePresent(key))) {
							owner.audioCacheService.setCached(key, false);
							changed = true;
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					// audio cache service not available
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A task cancelled after its work finished still reaches this point, and it must not
			// touch the list of an activity that has already stopped.
			if (isCancelled()) return;
			if (result.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the argument for the listening_to string. The title comes first, then any album, year
	 * and artist in parentheses, comma-separated in that order, then the URL when the item has
	 * one. For example, title Song, album LP, no year and artist Band give "Song (LP, Band)", and
	 * with URL u the text becomes "Song (LP, Band) u". An item without a title contributes only
	 * its URL, and a null item contributes empty text.
	 */
	private String getNowPlayingText(AudioItem current) {
		String text = "";

		if (current != null) {
			// get title of current track
			String title = current.title;
			if (title != null && title.length() > 0) {
				String album = current.album;
				String year = current.year;
				String shoutcast = current.artist;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);

				// do we have album, year, and/or shoutcast text?
				if (haveAlbum || haveYear || haveShoutcast) {
					// yes; append them in parentheses
					StringBuilder textBuilder = new StringBuilder();
					textBuilder.append(title).append(" (");
					if (haveAlbum) {
						textBuilder.append(album);
						if (haveYear) {
							textBuilder.append(", ").append(year);
						}
						if (haveShoutcast) {
							textBuilder.append(", ").append(shoutcast);
						}
					} else {
						if (haveYear) {
							textBuilder.append(year);
							if (haveShoutcast) {
								textBuilder.append(", ").append(shoutcast);
							}
						} else if (haveShoutcast) {
							textBuilder.append(shoutcast);
						}
					}

					textBuilder.append(")");

					title = textBuilder.toString();
				}

				// append the URI for playlist files
				if (current.hasUrl()) {
					if (title.length() > 0) title += " ";
					title += current.url;
				}

				text = title;
			} else {
				// no title; just show the URI
				String uri = current.url;
				if (uri != null && uri.length() > 0) {
					text = current.url;
				}
			}
		}

		// build the status string
		return getString(R.string.listening_to, text);
	}

	// type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setSoundWithPermission(int type, int trackIndex) {
		// save pending action
		pendingType = type;
		// Saving the request first lets the permission result and the write-settings result carry
		// it out later without passing the index through the system.
		pendingTrackIndex = trackIndex;

		// Without storage permission, the type doubles as the request code, so
		// onRequestPermissionsResult maps 1, 2 and 3 back to a sound type and reads
		// pendingTrackIndex. The pending fields stay set until that callback clears them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the user's OK in a confirm dialog; a
			// negative answer or a cancel drops the pending request instead.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio320316.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
  						public void onClick(DialogInterface dialog, int which) {
  							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320316.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
            } else {
                // No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio320316.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// set sound
			switch (type) {
			// With the permission already granted, the request code becomes the matching
			// RingtoneManager type, and the pending fields are cleared at once because nothing is
			// left waiting.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a telephony-capable device. Each failure shows its own toast and
	 * returns. On success, SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type as extras, and its outcome comes back as broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An index outside the playlist yields a null item and the could-not-get-item
				// toast instead of an exception.
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra(
						"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra(
						"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					serviceIntent.putExtra(
						"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies playback broadcasts from the audio service to this screen. It is registered in
	 * onStart and unregistered in onStop, so broadcasts sent while the activity is stopped are not
	 * seen here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// if we're not playing from this playlist, do nothing
			if (!isPlayingPlaylist()) return;

			if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
				// get state and player type
				String state = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
				intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// any other string.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// onStop clears the seekBar field, so a Stopped broadcast that arrives before
					// updatePlaybackUi runs again looks the bar up here.
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					stopBlinking();

					// clear the title unless it already shows "no track"
					if (statusText == null ||
					statusText.equals(getString(R.string.no_track))) break;
					setTrackTitle("");
					break;

				// Preparing already shows the pause button and the new track's title, with the
				// time reset to 0:00, before playback actually starts.
				case Preparing:
					// show current track
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopBlinking();

					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				default:
					break;
				}

				// refresh the list to update selected view and decorations
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
				// update progress bar
				if (seekBar != null) {
					int position = intent.getIntExtra(
						"com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// get now playing text
				String text = intent.getStringExtra(
					"com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text that arrives while the service is stopped and
				// the title shows something else is replaced by a blank title, matching the
				// Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
				statusText != null &&
				!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
				// get error message and show it
				String error = intent.getStringExtra(
					"com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to do
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action and result
			String action = intent.getAction();

			if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers to LOAD, EXPAND and SAVE. A loaded or expanded playlist
	 * replaces the activity's playlist with the saved modes reapplied; a failed load triggers an
	 * expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action and result
			String action = intent.getAction();

			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// hand the playlist to the player if it plays nothing or our playlist
				boolean changePlayer = (audioService != null && (audioService.getPlaylist() == null ||
				audioService.getPlaylist().isSameAs(playlist)));

				// save repeat and shuffle mode of current playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// load current playlist
				Playlist loadedPlaylist = Audio320316_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// got it
					playlist = loadedPlaylist;

					// set repeat and shuffle mode on current playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set current position of audio service and current playlist
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded playlist is written back at once through savePlaylist, which also
					// makes it the manager's current playlist.
					savePlaylist();
					if (changePlayer) {
						// replace audio service's playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// always blink when paused
					if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// expand the playlist
				expandPlaylist();
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// hand the playlist to the player if it plays nothing or our playlist
				boolean changePlayer = (audioService != null && (audioService.getPlaylist() == null ||
				audioService.getPlaylist().isSameAs(playlist)));

				// save repeat and shuffle mode of current playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// get current playlist
				Playlist loadedPlaylist = Audio320316_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// got it
					playlist = loadedPlaylist;

					// set repeat and shuffle mode on current playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set current position of audio service and current playlist
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (changePlayer) {
						// replace audio service's playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop refresh animation
				stopRefreshAnimation();
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				// get error and act on it, if any
				String status = intent.getStringExtra(
					"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// changes the screen, by stopping the refresh animation that expandPlaylist
				// started.
				if (status != null) {
					// get playlist status
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Moves the service's current position onto the loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service already plays this activity's playlist, only its playback state is copied
		// over. If it plays some other list that is not the same as the loaded one, the method
		// returns and the service keeps its own list. Otherwise the service's current item is
		// located in the loaded list before the handover.
		if (audioService != null && loadedPlaylist != null) {
			// check the service's current item position
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						// give up
						return;
					}

					// get current position
					int position = serviceList.getCurrentIndex();
					// The service's index is trusted only when it still points at the item being
					// played. Otherwise the item is searched for in the loaded list, first as an
					// item and then by URL. For example, if service index 3 now holds a different
					// track and the playing track sits at 5 in the loaded list, indexOf returns 5.
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position),
					audioService.getCurrentItem())) {
						// find the current audio item in the loaded playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = loadedPlaylist.indexOf(item);
							if (position == -1) {
								position = loadedPlaylist.indexOfUrl(item.url);
							}
						} else {
							position = -1;
						}
					}

					// set new position on current audio item
					if (loadedPlaylist.isValidIndex(position)) {
						loadedPlaylist.setCurrentIndex(position);
					}
				}

				// set playback state on new playlist
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// replace audio service's playlist AFTER updating state
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks the index as current, gives the playlist to the service with autoplay off, and starts
	 * playback with an intent carrying the index. If the adapter has no item there, the method
	 * returns after the current index has already moved. Clearing trackTitleView makes the next
	 * updatePlaybackUi read the now-playing title again. When not yet bound, the same intent is
	 * used to bind, and the UI catches up in onServiceConnected.
	 */
	private void playTrack(int index) {
		// set the selected row as the current item
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// get item from adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item == null) return;

		// share playlist with audio service
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// start play
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
	            this, audioService.getClass());
			serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// bind to service
			trackTitleView = null;
			if (!audioBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// update user interface directly
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Builds the screen: inflates the music controls, wires the buttons and the list, restores
	 * saved state, then either asks the manager for the playlist or builds it from resources. It
	 * ends by setting the volume stream, ads, rotation and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set activity title
		setToolbarTitle(R.string.Audio320316_activity_title);

		// inflate controllers
		ViewStub controlContainer = (ViewStub)findViewById(R.id.music_controls);
		// -1 is View.NO_ID, so the inflated layout keeps its own root id. If inflation yields
		// nothing, the stub is hidden instead.
		if (controlContainer != null) {
			controlContainer.setLayoutResource(R.layout.music_controls);
			controlContainer.setInflatedId(-1);
			if (controlContainer.inflate() == null) {
				controlContainer.setVisibility(View.GONE);
			}
		}

		// set controls, if they're here
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevControl = (ImageButton)findViewById(R.id.prev);
		if (prevControl != null) prevControl.setOnClickListener(this);
		ImageButton nextControl = (ImageButton)findViewById(R.id.next);
		if (nextControl != null) nextControl.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		// get recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// set layout manager that positions list items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get app name id
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// get saved state
		boolean gettingTrackInfo = false;
		// These keys match those written in onSaveInstanceState. A restored trackInfoItem means a
		// metadata lookup was in progress, which affects the age limit passed to loadPlaylist
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// load playlist if it's not loaded yet
		pendingPlay = false;
		// While the manager is already loading or expanding, its coming broadcast will supply the
		// playlist, so no second request is started.
		if (!Audio320316_PlaylistManager.isLoadingOrExpanding(this)) {
			// check whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio320316_track_types, R.array.Audio320316_track_files);

			// An expandable playlist is loaded from the saved file with an age limit of
			// 24*60*60*1000 = 86,400,000 ms (one day). When a track info dialog was showing or
			// being fetched, 0 is passed instead.
			if (playlistExpandable) {
				// the playlist can be refreshed
				needRefreshAction = true;

				// load from file
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// create new playlist from the resources and populate the list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This is the same id and resource set that expandPlaylist uses, so a list built
				// here and one expanded by the manager describe the same playlist.
				expander.playlistId = "Audio320316/playlist_751157_495624_320316";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio320316_track_files, R.array.Audio320316_track_titles,
					R.array.Audio320316_track_descriptions, R.array.Audio320316_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}			
		} else {
			// there is no saved instance; determine the state ourselves
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio320316_track_types, R.array.Audio320316_track_files);
			}

			// if the playlist is expanding, display the animation accordingly
			if (Audio320316_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ads
		AdHelper.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// get display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		// Recorded here but not otherwise read in this class.
		if (display != null) displayRotation = display.getRotation();

		// set colors
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager to load Audio320316_playlist.json if it is no older than ageLimit
	 * milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which the
	 * receiver registered in onStart handles.
	 */
	private void loadPlaylist(long ageLimit) {
		// load the saved playlist, unless it is older than the given age
		Intent serviceIntent = new Intent(
			"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.LOAD",
			null, this, Audio320316_PlaylistManager.class); 
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
			"Audio320316_playlist.json");
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(serviceIntent);
	}

	/**
	 * The manager's static current playlist is set before the SAVE intent is sent, so the service
	 * writes out this exact instance; the order of these two steps matters.
	 */
	private void savePlaylist() {
		// save the current playlist
		Intent serviceIntent = new Intent(
			"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.SAVE",
			null, this, Audio320316_PlaylistManager.class); 
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
			"Audio320316_playlist.json");
		Audio320316_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Builds a new empty-position playlist with the saved modes and makes it the manager's current
	 * playlist, then sends the resource array ids and the target file name so the service can fill
	 * it and save it. Completion arrives as PLAYLIST_EXPANDED. The application context keeps the
	 * request independent of this activity's lifetime.
	 */
	private void expandPlaylist() {
		// reload the playlist from the resources (with the latest repeat and shuffle setting)
		Intent serviceIntent = new Intent(
			"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio320316_PlaylistManager.class); 
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320316/playlist_751157_495624_320316";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio320316_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio320316_track_files);
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio320316_track_titles);
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio320316_track_descriptions);
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio320316_track_types);
		serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
			"Audio320316_playlist.json");
		serviceIntent.putExtra(
			"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// start animation
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards swaps only its playlist, so list state and listeners
	 * survive reloads. The scroll position comes from the listIndex value that saveListState
	 * wrote. A pending play starts track 0 only if the service is stopped, or paused on another
	 * playlist.
	 */
	private void refreshList() {
		// sanity check
		if (recyclerView == null) return;

		// show the list
		if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio320316));
		} else {
			// keep the same adapter, and replace underlying collection
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// set current position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// start the first track if a play is pending and the player is idle
		if (pendingPlay && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			pendingPlay = false;
		}
	}

	/**
	 * A named preference file holds the shuffle and repeat modes, while the list position lives in
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. Since valueOf returns a constant or throws, the
	 * fallback chain below runs only when prefs is null, trying the playlist, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. It follows the same rules as
	 * getSavedRepeatMode: an unknown stored name throws, and the fallbacks apply only without
	 * prefs.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320316_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private int displayRotation = -1;

	/**
	 * Expands the refresh item's action view if the menu exists. Before the menu is built, it only
	 * records the request, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Saved in the bundle, so a refresh that started before recreation resumes its animation once
	 * the new menu is created.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private boolean needRefreshAction;

	/**
	 * True only for a non-null URL that differs from lastBadHtml. onPrepareDialog uses this to
	 * skip metadata fetches for the stream remembered there.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable, while the other modes also
	 * reset it to the shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) return;

		switch (shuffleMode) {
		case SHUFFLE:
			shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
			
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and then to the
	 * service's playlist. It updates the indicator, stores PLAYLIST_MODE and shows the optional
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
		// set shuffle mode on local playlist (can't shuffle if no playlist yet)
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}

		// set shuffle mode on service playlist, if any; shuffle it unless it is shared with the
		// local playlist
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled separately only when there is no local playlist or
				// their contents differ, so a list that shares the local contents is not shuffled
				// a second time.
				if (playlist == null ? true : !servicePlaylist.isSameContent(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// save for next activity instance
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value
				// immediately afterwards, for example in onPrepareOptionsMenu.
				editor.commit();
			}
		}

		// show message
		if (displayText != null && displayText.length() > 0) showToast(displayText);
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ALL_TRACKS shows the
	 * same icon in the active color, and ONE_TRACK switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton == null) return;

		switch (repeatMode) {
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
			
		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
			
		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_one_black_24dp));
			repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			repeatButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * The service is told first so the track that is playing follows the new mode. Then the local
	 * playlist and indicator are updated and REPEAT_MODE is stored for later instances.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
		// set repeat mode on service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// set repeat mode on local playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// save for next activity instance
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show message
		if (displayText != null && displayText.length() > 0) showToast(displayText);
	}

	/**
	 * Empty or null text shows nothing, which is how the menu paths pass null to change modes
	 * without a message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a back-press or
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String messageString,
	DialogInterface.OnClickListener clickListener,
	DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageString).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only when the service is playing and the playlist is this
	 * activity's own. Otherwise play is shown, so another screen's playback never shows pause
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// stops blinking of the current time and leaves it visible
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primaryColor of -1 leaves the controls background alone. The text color is always passed
	 * on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout currentTrackLayout = (LinearLayout)findViewById(
				R.id.music_controls);
			if (currentTrackLayout != null) currentTrackLayout.setBackgroundColor(toolbarColor);
		}

		// apply the text color to the controls
		applyThemeColors(textColor);
    }

	/**
	 * A textColor of -1 means the active color is taken from the toolbar theme; if that theme id
	 * is 0, activeColor keeps its previous value. The inactive color is derived from the theme and
	 * the active color, or equals the active color when there is no theme.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColors(int textColor) {
		// get the active color from the toolbar theme, unless given
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(
					ThemeUtils.resolveTheme(this, themeId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		// get the inactive color
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId),
				activeColor);
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(activeColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(activeColor);
		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null) {
			shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null) {
			repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Binds to the audio service with a START intent unless a bind is already pending or active.
	 * It registers the three receivers only when their fields are null, so a second onStart
	 * without an onStop does not register twice, and then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// get the player type configured in the prefs
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the music service
		if (!(audioBound || bindRequested)) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// start listening for changes to the audio service
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
				"com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// start listening for ringtone installations
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// start listening for loading, saving and expansion of the playlist
		if (playlistManagerReceiver == null) {
			IntentFilter expandFilter = new IntentFilter(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			expandFilter.addAction(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			expandFilter.addAction(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			expandFilter.addAction(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expandFilter.addAction(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio320316.PlaylistManager.broadcast.ERROR");
			expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, expandFilter);
			}
		}

		// update UI based on audio service
		updatePlaybackUi();
	}

	/**
	 * Looks the seek bar up again on each call, because onStop clears it. Seeking is enabled only
	 * for this activity's playlist. For a prepared track it sets the maximum to the duration,
	 * shows the position and total time, and starts the one-second progress loop while playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// show current track
				if (trackTitleView == null) {
					// trackTitleView is null only after playTrack or onStop cleared it, so the
					// title is reloaded just in those cases and is not overwritten on every
					// refresh.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// playing
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// no track being played
				seekBar.setProgress(0);
			}
			// The listener is replaced on each refresh. Only user drags seek, and only while this
			// playlist is playing, so setProgress calls from the code never send the service back
			// to a position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
					if (fromuser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// not playing our playlist
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Coming back to the screen replays the manager's last outcome. After an expansion the list is
	 * expanded again and the method returns; after a save the file is reloaded with the one-day
	 * age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// refresh the playlist from the playlist manager's state
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio320316_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// expand the playlist again
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// reload the file from the filesystem
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is captured only while track info is showing. All keys here must
	 * match the ones read back in onCreate, including the key LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding, so a save
	 * does not overlap its own work. The method then cancels the cache task, unbinds, unregisters
	 * all three receivers and drops view references that onStart and updatePlaybackUi will find
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// write back the current playlist, if it's expandable and the manager is not busy with it
		if (playlistExpandable && !Audio320316_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the service
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		// stop listening for changes to the audio service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// stop listening for ringtone installations
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// stop listening for playlist changes
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear widgets
		trackTitleView = null;
		seekBar = null;

		// stop running animation
		stopRefreshAnimation();
	}

	/**
	 * A metadata task still running would call back into an activity that no longer exists, so it
	 * is cancelled here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// get the class names
		String[] classNames = getResources().getStringArray(
			R.array.activity_000_classes);

		return classNames;
	}

	/**
	 * Each button maps to one service intent. Prev and next fall back to moving the local current
	 * index when the service is playing another list, and to a toast when there is no playlist at
	 * all.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// play the current track of our playlist
				if (audioService != null) {
					// Play always hands this activity's playlist to the service first, then asks
					// for its current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// pause the current song
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				// stop the current song
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// go to the previous song
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// go to the next song
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// toggle shuffle mode
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle repeat mode
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and restored
	 * with the instance.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	// Whether player is playing our playlist
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
		playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A cached file counts as present only when the cache service is bound, the key is non-empty
	 * and the file at its path exists.
	 */
	private boolean isCachedFilePresent(String key) {
		return audioCacheService != null && key != null && key.length() > 0 &&
			new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true);
	}

	// false only for devices without a phone
	private boolean hasTelephony() {
		// A null TelephonyManager counts as having telephony, so only a positive PHONE_TYPE_NONE
		// answer disables ringtones.
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then retries the saved request if the grant was given.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		// save pending action
		pendingType = type;
		pendingTrackIndex = trackIndex;

		// ask the user to allow writing settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
  				public void onClick(DialogInterface dialog, int which) {
  					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist index, which
	 * onContextItemSelected reads back. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// set menu title and add item
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add all options that are enabled
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, index, 0, 
					R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 act on downloads,
	 * playback and the cache. Any other group, or an item id of -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id is the position within the playlist
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1)
		return super.onContextItemSelected(item);

		// handle item
		switch (item.getGroupId()) {
		case 1:
			if (showRingtoneOption) {
				// Writing settings is checked before storage permission, so the request may pass
				// through both prompts in turn and stays in pendingType and pendingTrackIndex
				// throughout.
				if (canWriteSettings()) {
					setSoundWithPermission(1, menuItemIndex);
				} else {
					requestWriteSettings(1, menuItemIndex);
				}
			}
			break;
			
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, menuItemIndex);
				} else {
					requestWriteSettings(2, menuItemIndex);
				}
			}
			break;
			
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, menuItemIndex);
				} else {
					requestWriteSettings(3, menuItemIndex);
				}
			}
			break;
			
		case 4:
			if (showShareOption) {
				Intent share = null;
				String listeningTo;
				// The share text is built the same way as the now-playing text, with the app name
				// used when it comes out empty.
				if (playlist != null) {
					// get selected item
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						// build the "listening to" text
						listeningTo = getNowPlayingText(audioItem);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to,
								AppInfo.getAppName(this, appNameId));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}				
			}
			break;
			
		// Records the item and opens progress dialog 3; the metadata fetch itself starts in
		// onPrepareDialog.
		case 6:
			if (playlist != null) {
				// get selected item
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioItem.type.isLive();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
			
		// With the cache service bound, the download is requested directly. Otherwise a DOWNLOAD
		// intent starts the service with the URL and AUTOPLAY true. Live and uncacheable items are
		// ignored.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(audioItem.url, false, true);
					} else {
						Intent serviceIntent = new Intent(
							"com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class); 
						serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI",
							audioItem.url);
						serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
						startService(serviceIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Queues the download the same way as group 11, but with autoplay off.
		case 12: // queue for download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(audioItem.url, false, false);
					} else {
						Intent serviceIntent = new Intent(
							"com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class); 
						serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI",
							audioItem.url);
						serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;

		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case 14:
		case 15: // play now
			playTrack(menuItemIndex);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the selected row is the current item of the playlist the
		// service is playing, so the menu on another row does nothing.
		case 16: // pause the current track
			if (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case 17: // stop the current track
			if (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		// For the track that is playing, the service seeks to 0 as well. Other tracks only have
		// their stored progress reset, which needs the cache service. The list is redrawn whenever
		// progress changed.
		case 18: // reset progress
			if (audioService != null && playlist != null) {
				boolean progressChanged = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
					}
					progressChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
					progressChanged = true;
				}

				if (progressChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // delete cached audio
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteAudio(audioItem.url);
					} else {
						Intent serviceIntent = new Intent(
							"com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class); 
						serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI",
							audioItem.url);
						startService(serviceIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Dialog 2 shows the track info view and clears showingTrackInfo when closed. Dialog 3 is an
	 * indeterminate progress dialog whose cancel also cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// get dialog view
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
			
		case 3:
			// initialize progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a cancel with a running task clears the lookup state and removes
						// the dialog, so it is rebuilt fresh on the next showDialog(3).
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
			dialog = progressDialog;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is refilled from the fields each time it is shown. Dialog 3 starts the metadata
	 * lookup for trackInfoItem: a stream task for live items, an asset task for bundled files and
	 * a stream task for other URLs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// call superclass
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			// start a task to get the metadata of the selected item
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live item is fetched only when its URL differs from lastBadHtml; otherwise
					// the info dialog opens at once with empty metadata.
					if (isNewBadHtml(item.url)) {
						// remember current item and start task
						trackInfoItem = item;

						CallbackHolder streamTask = new CallbackHolder(new Audio320316$16(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.url});
					} else {
						// show track info dialog without metadata
						showTrackInfo(item, TrackMetadata.emptyInfo());
					}
				} else {
					trackInfoItem = item;

					TrackInfoListener fetchListener = new Audio320316$17(this, item);
					// Asset paths are prefixed with the playlist folder when there is one, so
					// folder audio and URL a.mp3 open audio/a.mp3.
					if (item.isAsset()) {
						// read the metadata from the asset
						AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
						infoTask = assetTask;
						try {
							String path = item.url;
							if (playlist != null && playlist.folder != null &&
							!"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Audio320316$18(this, item));
						}
					} else {
						// read the metadata from the file
						StreamInfoTask fileTask = new StreamInfoTask(fetchListener);
						infoTask = fileTask;
						fileTask.execute(new String[]{item.url});
					}
				}
			} else {
				// Preparing dialog 3 with no item selected only posts a follow-up to the handler.
				if (handler != null) handler.post(new Audio320316$19(this));
			}
		}
	}

	/** Fills the track info view (dialog 2) from the fields, when that view exists. */
	void updateTrackInfoViews() {
		// Each section's heading, divider and text are shown only when that field is non-empty;
		// otherwise all three are hidden. A missing title falls back to track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
			if (titleTextView != null) {
				titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title)));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null) albumLineView.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null) yearLineView.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting the scroll delays it until after layout, when the description
						// text has a height to scroll through.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	/** Ends the track info lookup: the running task and the pending item are cleared. */
	void resetTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/** The track info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup state is cleared at once, while the dialog swap is posted to the main thread:
	 * remove progress dialog 3, fill the fields, reset the scroll to the top, then show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackResult) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				// remove progress
				removeDialog(3);

				fillTrackInfo(item, trackResult);
				trackInfoScrollY = 0;

				// show the track info dialog
				showingTrackInfo = true;
				showDialog(2);

				isNewBadHtml(item.url);
			}			
		});
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata trackResult) {
		String shoutcastText;
		if (trackResult != null &&
		trackResult != TrackMetadata.emptyInfo()) {
			String newLine = System.getProperty("line.separator");

			// A non-empty song title is put under the item title after a blank line; for example,
			// item Radio and song Tune give Radio, an empty line, then Tune.
			trackInfoTitle = (trackResult.getSongTitle().length() > 0 ? item.title +
				newLine + newLine + trackResult.getSongTitle() :
				item.title);

			StringBuilder sb = new StringBuilder();
			// The stream details go into the field normally used for the stream section: online
			// state, listener counts, peak, maximum and bitrate, one per line.
			sb.append(getString(trackResult.online != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
			sb.append(getString(R.string.metadata_current_listeners, trackResult.currentListeners,
				trackResult.uniqueListeners)).append(newLine);
			sb.append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners)).append(newLine);
			sb.append(getString(R.string.metadata_max_listeners, trackResult.maxListeners)).append(newLine);
			sb.append(getString(R.string.metadata_bitrate, trackResult.bitrate));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A negative index is ignored, which covers clicks that do not land on a list row.
	 */
	@Override
    public void onItemClick(int index) {
		if (index < 0) return;

		// play the clicked track
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The share action is forced into the toolbar with its icon, or removed. The refresh item is
	 * kept only when refreshing is possible, and a refresh animation requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// start the animation now that the menu item exists
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, since the menu
	 * does not track them itself.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subitem = submenu.findItem(
					getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int subitemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					subitemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subitemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subitem = submenu.findItem(subitemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here are passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		boolean handled;
		switch (item.getItemId()) {
		// Scrolls the list to the current track, or shows a toast when the playlist has no current
		// item.
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentItem() != null) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		// The list position is saved before expanding, so refreshList can scroll back to it when
		// the new playlist arrives.
		case R.id.refresh:
			// save current list state
			saveListState();

			// expand to full playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			// share what we're listening to
			String listeningTo = "";
			// A prepared service supplies the now-playing text, leaving out no_track, followed by
			// its item's URL. Otherwise the playlist's current item is used, and finally the app
			// name if nothing else gives text.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasUrl()) {
					if (listeningTo.length() > 0) listeningTo += " ";
					listeningTo += item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) { 
				listeningTo = getNowPlayingText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(share);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries report the item as unhandled, so the superclass also receives it
			// after the mode has been applied.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// The repeat entries act only when a playlist exists; without one, the item goes to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (handled) return true;
		if (super.onOptionsItemSelected(item)) return true;

		return false;
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it after reloads and
	 * in new instances.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// save current list position, etc.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row as listIndex, along with the playlist's playback state
	 * and current index, in the activity's own preferences.
	 */
	private void saveListState() {
		// save current position
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example an empty list, so 0 is stored instead.
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(
	int requestCode, String permissions[], int grantResults[]) { 
		// The request codes are the sound types from setSoundWithPermission. A grant applies the
		// pending track with the matching RingtoneManager type; a denial does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

		// clear pending action
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If writing is now allowed and a
		// request is pending, it continues with the storage permission check; if not, the pending
		// request is dropped. Either way the call goes on to the superclass.
		switch (requestCode) {
		case 50: // permission required to set sound
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
			// falls through

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	} 
}
