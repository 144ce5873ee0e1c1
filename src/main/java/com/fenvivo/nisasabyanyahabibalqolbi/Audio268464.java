/*
 * Shows one audio playlist in a RecyclerView with a transport bar, and drives playback through a
 * bound AudioService by sending it action intents, while AudioServiceReceiver reports state
 * changes back. The playlist is either built at once from string-array resources or, when
 * expandable, loaded, expanded and saved by Audio268464_PlaylistManager, whose results come back
 * through PlaylistManagerReceiver. Per-track context menus set ringtones, notification and alarm
 * sounds, share text, manage cached downloads and fetch track info. The permission flows behind
 * those menus park the request in pendingRequestCode and pendingTypeIndex until a dialog or system
 * callback answers. Shuffle and repeat modes are stored in a named SharedPreferences file and
 * pushed into both the local and the service's playlist. onStart binds the service and registers
 * the receivers; onStop undoes both and saves an expandable playlist.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

public class Audio268464 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * These values serve both as runtime-permission request codes and as pendingRequestCode
	 * values, so onRequestPermissionsResult and the setSound calls can tell the three sound types
	 * apart. They must stay distinct from SHOW_SETTINGS_REQUEST_CODE.
	 */
	private static final int STORAGE_RINGTONE_REQUEST_CODE = 1;
	private static final int STORAGE_NOTIFICATION_REQUEST_CODE = 2;
	private static final int STORAGE_ALARM_REQUEST_CODE = 3;
	
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the playlist index of the long-pressed row, so one group value covers every row.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_ALL_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESUME_MENU_GROUP = 18;
	private static final int DOWNLOAD_MENU_GROUP = 11;
	private static final int DOWNLOAD_ONLY_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int DELETE_AUDIO_MENU_GROUP = 19;
	
	/**
	 * Ids for the managed dialogs. They share numbers with the storage request codes, but
	 * showDialog uses a separate namespace, so the overlap is harmless.
	 */
	private static final int TRACKINFO_DIALOG_ID = 2;
	private static final int GETTING_TRACKINFO_DIALOG_ID = 3;
	
	/**
	 * Passed to startActivityForResult for the system write-settings screen and matched in
	 * onActivityResult.
	 */
	private static final int SHOW_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Refresh action item from the options menu. It is null before the menu exists and after the
	 * item has been removed for non-expandable playlists.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefresh call made before the menu existed, so onCreateOptionsMenu can expand
	 * the progress view later. It is saved across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh item stays in the options menu. It is set from playlistExpandable in
	 * onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedInstance;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel
	 * listeners clear it, and onCreate uses it to reload the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	
	private AudioCacheStore trackTask;
	private CacheStateTask cacheStateTask;
	
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId, and the
	 * share fallbacks pass it to AppInfo.getAppName.
	 */
	int sourceId = -1;
	/**
	 * Scroll offset of the track info dialog. It is saved while the dialog shows and reapplied by
	 * updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	
	/**
	 * showTrackInfo fills these track info texts, onSaveInstanceState and onCreate carry them
	 * across recreation, and updateTrackInfoViews renders them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose track info is being looked up. A non-null value at save time tells onCreate that
	 * a lookup was in progress, and onPrepareDialog reads it to start the task.
	 */
	AudioItem pendingItem;
	/**
	 * Running track info task. It is cancelled with interruption in onDestroy and when the
	 * progress dialog is cancelled.
	 */
	InfoTaskBase pendingTask;
	/**
	 * hasNewHtml compares a live stream's URL against this value, and an equal value skips the
	 * network query. It is saved under the key "LastBad7Html", which onCreate must read back
	 * unchanged.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Set by cacheConnection. While it is null, the menu handlers fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private int toolbarColor;
	
	/**
	 * These two hold, between a confirmation dialog or permission prompt and its callback, which
	 * sound type and which playlist index the user picked. A value of -1 in either means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTypeIndex = -1;
	
	private AudioService audioService;
	private Playlist playlist;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * A single Toast reused by showToast, so a rapid series of mode changes replaces the text
	 * instead of queueing toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Both colours start with the same default until applyToolbarColor replaces them. accentColor
	 * paints active controls and iconTint paints inactive mode icons.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, which stops onStart from binding twice and lets onStop unbind a connection that
	 * has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Feature switches that decide which context menu entries exist and which handlers act.
	 * shareAsAction moves the share item into the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state and compared against the "no track" string by the receiver.
	 */
	private String statusText;
	
	/**
	 * Views looked up lazily and cached. onStop and playTrack null some of them, so the next
	 * update finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Flipped by each run of the blink runnable to alternate the current time label's visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper. Dialog
	 * work from the track info lookups is routed through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Returns true when no TelephonyManager is available, otherwise only when the device has a
	 * phone radio. It hides the ringtone menu entry and blocks setting a ringtone on devices
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true; // assume the best...
		}
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Collapses the refresh progress view when the item exists, and always clears the
	 * pending-expand flag.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}
	
	/**
	 * When the menu item exists the progress view is expanded now. Otherwise the request is
	 * remembered in progressStarted, and onCreateOptionsMenu calls this method again once
	 * refreshItem is set.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}
	
	/**
	 * Identity test through isSameAs against the service's playlist. The receiver, the seek bar
	 * and the control buttons all react only when it holds.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * From API 23 (M), changing system sounds needs the special write-settings grant. Earlier
	 * releases need no grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * returns -1, together with the playback state and current track. It writes to the
	 * activity-private preferences file, which is separate from getPrefs. commit writes
	 * synchronously before onPause returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	
	/**
	 * Reads the persisted "REPEAT_MODE" name, defaulting to OFF. Enum.valueOf never returns null
	 * and throws IllegalArgumentException for an unknown stored name. The fallback chain therefore
	 * runs only when getPrefs returns null, trying the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeKey = Playlist.RepeatMode.OFF.name();
			repeatModeKey = prefs.getString("REPEAT_MODE", repeatModeKey);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeKey);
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
	 * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default,
	 * and the same valueOf behaviour on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeKey = prefs.getString("PLAYLIST_MODE", defaultName);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeKey);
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
	
	/**
	 * Named preferences file shared by the mode getters and the setShuffleMode and setRepeatMode
	 * writers. It is distinct from getPreferences, which savePosition and refreshList use.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity";
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	/**
	 * The binder exposes the service through serviceReference. On connect, the activity asks the
	 * cache service for its "Audio268464_cache.dat" data. On disconnect, only cacheBound and
	 * trackTask are reset.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			cacheService.requestCache("Audio268464_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackTask = null;
		}
	};
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * The pending fields are written first because the rationale dialog listeners and
	 * onRequestPermissionsResult read them later instead of the arguments. There are three paths:
	 * storage already granted calls setSound at once; a rationale shows a confirm dialog whose OK
	 * triggers the request; otherwise the request goes straight out. Example: notification sound
	 * on row 4 with no grant and no rationale gives pending values 2 and 4 and requestPermissions
	 * with code 2, and a grant then runs setSound(4, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(int requestCode, int typeIndex) {
		pendingRequestCode = requestCode;
		pendingTypeIndex = typeIndex;
		
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		if (ContextCompat.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog installs this one listener for both buttons, so which
						// tells OK from Cancel. Only OK keeps the pending values for the
						// permission callback.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissions = new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								ActivityCompat.requestPermissions(Audio268464.this, permissions,
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTypeIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTypeIndex = -1;
								break;
							}
						}
					}
				};
				
				// Back press or a tap outside the dialog clears the request just as Cancel does.
				DialogInterface.OnCancelListener occl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTypeIndex = -1;
					}
				};
				
				showConfirmDialog(message, ocl, occl);
				
			} else {
				String[] permissions = new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Permission is already granted, so the request completes here and the pending values
			// are cleared. An unknown request code matches no case, does nothing, and is still
			// cleared.
			switch (requestCode) {
				case STORAGE_RINGTONE_REQUEST_CODE: {
					setSound(typeIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case STORAGE_NOTIFICATION_REQUEST_CODE: {
					setSound(typeIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case STORAGE_ALARM_REQUEST_CODE: {
					setSound(typeIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTypeIndex = -1;
		}
	}
	
	/**
	 * Runs its checks in order and stops at the first failure with a toast: external storage
	 * mounted, a playlist present, a valid index, a non-live item, and for ringtones a phone
	 * radio. When all pass, SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and it reports back through the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setSound(int listItemIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String typeName = getSoundTypeName(type);
			String message;
			message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// isValidIndex guards getItem, so a stale index from a menu built for an older playlist
		// becomes the "could not get item" toast.
		AudioItem item = playlist.isValidIndex(listItemIndex) ?
				playlist.getItem(listItemIndex) : null;
		if (item == null) {
			int errorResId = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Live streams have no fixed file to turn into a sound, so every sound type rejects them.
		if (item.type.isLive()) {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the ringtone type depends on telephony. Notification and alarm sounds are allowed
		// on devices without a phone.
		if (!hasTelephony() &&
				(type == RingtoneManager.TYPE_RINGTONE)) {
			String message = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		service.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", type);
		startService(service);
	}
	
	/**
	 * Maps the three RingtoneManager types used here to display labels for error toasts. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Builds an expander with the same playlist id onCreate uses, plus the persisted modes and
	 * this class as owner, and publishes it through setCurrentPlaylist. The EXPAND intent then
	 * carries the four track array resource ids, the JSON file name and SAVE_AFTER_EXPANDING.
	 * Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both paths end in
	 * hideRefresh.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio268464_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio268464/playlist_751157_495624_268464";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		String ownerClassName = getClass().getName();
		expander.ownerClassName = ownerClassName;
		
		// The static current playlist is set before startService, so it is in place when the
		// expand request is sent.
		Audio268464_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Set string array resource ids for the list:
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio268464_track_files);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio268464_track_titles);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio268464_track_descriptions);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio268464_track_types);
		
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
				"Audio268464_playlist.json");
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);
		
		showRefresh();
	}
	
	/**
	 * Asks the manager to read "Audio268464_playlist.json" if it is no older than maxAgeMillisecs.
	 * onCreate and onRestart pass DateUtils.DAY_IN_MILLIS (86,400,000 ms), and onCreate passes 0
	 * while track info was active. PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.LOAD",
				null, this, Audio268464_PlaylistManager.class);
		
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
				"Audio268464_playlist.json");
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		
		startService(intent);
	}
	
	/**
	 * Hands the manager the current playlist through the static setter, then sends SAVE for the
	 * same file name the load uses, so the next loadPlaylist reads what this call wrote.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.action.SAVE",
				null, this, Audio268464_PlaylistManager.class);
		
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
				"Audio268464_playlist.json");
		
		Audio268464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio268464_activity_title);
	}
	
	/**
	 * The adapter is created once and afterwards only receives the new playlist, which keeps the
	 * RecyclerView's adapter instance stable. The scroll position comes back from the "listIndex"
	 * value savePosition wrote.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio268464);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// getPreferences is the activity-private file, the same one savePosition writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Auto-start check. Track 0 plays when the service is stopped, or paused on a different
		// playlist. Example: service paused on this same list leaves playback alone but still
		// clears needsRefresh.
		if (needsRefresh && playlist != null && audioService != null) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
			needsRefresh = false;
		}
	}
	
	// Adopts the service's current track position and state into a newly loaded playlist.
	private void syncServicePlaylist(Playlist newList) {
		// Nothing happens without a service or a new list. A missing service playlist skips the
		// index matching but still hands newList to the service.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// When the service's list does not match the activity's current playlist field,
				// matching goes on only if the service list is the same playlist as newList.
				// Otherwise the method returns without replacing the service's list.
				if (!serviceList.matches((Object)playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item. Otherwise newList is searched by item, then by URL. Example: service
					// current item X sits at index 5 of newList, so newList's current index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from no current item or a failed search, leaves newList's
					// own current index untouched.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a list, even when the
				// match branch above was skipped.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Both icons reflect the persisted preferences, not the playlist fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * True only with a bound cache service, a non-empty URL, and an existing file at the path the
	 * service maps that URL to. CacheStateTask calls this on its background thread.
	 */
	private boolean isCacheFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 &&
				new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * The group id selects the action and the item id is the row index from onCreateContextMenu. A
	 * case that ends in break falls through to the final return true, so the selection counts as
	 * handled even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row index, so it goes to the superclass.
		if (itemId == -1) return super.onContextItemSelected(item);
		
		Intent intent;
		boolean handled;
		
		switch (item.getGroupId()) {
			// When the write-settings grant is missing, the user goes to the system settings
			// screen first. onActivityResult then resumes the same request through
			// setSoundWithPermission.
			case RINGTONE_MENU_GROUP: {
				if (ringtoneEnabled && canWriteSettings()) {
					setSoundWithPermission(STORAGE_RINGTONE_REQUEST_CODE, itemId);
					return true;
				} else if (ringtoneEnabled) {
					requestSettingsPermission(STORAGE_RINGTONE_REQUEST_CODE, itemId);
					return true;
				}
				break;
			}
			case NOTIFICATION_SOUND_MENU_GROUP: {
				if (notificationEnabled && canWriteSettings()) {
					setSoundWithPermission(STORAGE_NOTIFICATION_REQUEST_CODE, itemId);
					return true;
				} else if (notificationEnabled) {
					requestSettingsPermission(STORAGE_NOTIFICATION_REQUEST_CODE, itemId);
					return true;
				}
				break;
			}
			case ALARM_SOUND_MENU_GROUP: {
				if (alarmEnabled && canWriteSettings()) {
					setSoundWithPermission(STORAGE_ALARM_REQUEST_CODE, itemId);
					return true;
				} else if (alarmEnabled) {
					requestSettingsPermission(STORAGE_ALARM_REQUEST_CODE, itemId);
					return true;
				}
				break;
			}
			// The share text comes from describeNowPlaying for the long-pressed row. An empty
			// result falls back to "listening to" plus the app name, and no intent starts when the
			// item or playlist is missing.
			case SHARE_MENU_GROUP: {
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String message = describeNowPlaying(audioItem);
							if (message.length() == 0) {
								String name = AppInfo.getAppName(this, sourceId);
								message = getString(R.string.listening_to, name);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							int errorResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog. The lookup itself starts in
			// onPrepareDialog, which reads pendingItem.
			case TRACK_INFO_MENU_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(GETTING_TRACKINFO_DIALOG_ID);
					}
				}
				break;
			}
			// Both play groups start playback at the chosen row through playTrack.
			case PLAY_MENU_GROUP:
			case PLAY_ALL_MENU_GROUP: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause is sent only when the service is on this playlist and the row is its current
			// track. Auto-play is turned off first.
			case PAUSE_MENU_GROUP: {
				if (audioService != null && playlist != null) {
					boolean pauseable = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (pauseable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case STOP_MENU_GROUP: {
				if (audioService != null && playlist != null) {
					boolean stoppable = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (stoppable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// For the current track of this playlist, the service seeks to 0 and the stored cache
			// progress for its URL is set to 0. For any other row, only the stored progress is
			// reset, which needs a bound cache service. The rows are redrawn when either happened.
			case RESUME_MENU_GROUP: {
				if (audioService != null && playlist != null) {
					handled = false;
					boolean resumable = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (resumable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String fileName = playlist.getUrl(itemId);
							cacheService.setProgress(fileName, 0);
						}
						handled = true;
					} else {
						if (cacheService != null) {
							String fileName = playlist.getUrl(itemId);
							cacheService.setProgress(fileName, 0);
							handled = true;
						}
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Only cacheable, non-live items qualify. A bound cache service gets a direct call
			// with true as its last argument. Without a binding, a DOWNLOAD intent with AUTOPLAY
			// true goes to AudioCacheService.
			case DOWNLOAD_MENU_GROUP: {
				boolean downloadable;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					downloadable = audioItem != null && audioItem.isCacheable();
					if (downloadable) {
						if (!audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.url, false, true);
							} else {
								String action = "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD";
								Context context = getApplicationContext();
								intent = new Intent(action, null, context, AudioCacheService.class);
								String fromUriKey =
										"com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI";
								intent.putExtra(fromUriKey, audioItem.url);
								String autoplayKey =
										"com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY";
								intent.putExtra(autoplayKey, true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			}
			// Same path as the download group, but it passes false and sends AUTOPLAY false.
			case DOWNLOAD_ONLY_MENU_GROUP: {
				boolean downloadable;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					downloadable = audioItem != null && audioItem.isCacheable();
					if (downloadable) {
						if (!audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.url, false, false);
								return true;
							} else {
								String action = "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD";
								Context context = getApplicationContext();
								intent = new Intent(action, null, context, AudioCacheService.class);
								String fromUriKey =
										"com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI";
								intent.putExtra(fromUriKey, audioItem.url);
								String autoplayKey =
										"com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY";
								intent.putExtra(autoplayKey, false);
								startService(intent);
								return true;
							}
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service. There is no intent fallback, so an unbound
			// service falls through to return true with nothing done.
			case CANCEL_DOWNLOAD_MENU_GROUP: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
				}
				break;
			}
			// A bound cache service deletes directly. Otherwise a DELETE intent for the item URL
			// goes to AudioCacheService.
			case DELETE_AUDIO_MENU_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.url);
							return true;
						}
						String action = "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE";
						intent = new Intent(action, null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI",
								audioItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Reachability is decided by the shared helper for the "material" setting.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Candidate parent activities come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Stops and forgets any track info lookup so its callback has nothing pending to clear. The
	 * service reference is dropped, while unbinding is left to onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	/**
	 * A saved pendingItem marks a lookup in progress. The keys written here must match those
	 * onCreate reads back, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while it shows. Otherwise no
		// offset is written and onCreate restores 0.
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
		
		// The refresh flags survive recreation, so a progress spinner requested before the
		// rotation is expanded again by onCreateOptionsMenu.
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Returning from the write-settings screen either resumes the pending sound request, now
	 * entering the storage permission step, or clears it when the grant is still missing. The
	 * superclass sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SHOW_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTypeIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTypeIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTypeIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only the first result is checked because a single permission is requested. The row index
	 * comes from pendingTypeIndex, since the callback does not carry it. A denial does nothing,
	 * and the pending values are cleared on every path, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTypeIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case STORAGE_NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTypeIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case STORAGE_ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTypeIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTypeIndex = -1;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the controls and list, restores saved state, then picks the playlist source. The
	 * source is an existing manager load, a fresh load for expandable playlists, or a playlist
	 * built directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio268464_activity_title);
		
		// The music controls live in a ViewStub. View.NO_ID leaves the inflated root with the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons may already be cached, so they are looked up only when null. Every control
		// routes its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain the recycler, since it is dereferenced without a check. Many
		// later methods rely on recyclerView being non-null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1) {
			sourceId = AppInfo.getAppNameId(this);
		}
		
		// Restore any saved state:
		boolean gettingTrackInfo = false;
		// Reads back the keys written by onSaveInstanceState. A restored status text is shown at
		// once in the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsRefresh = false;
		
		// When the manager is already loading, no new request goes out. Its broadcast will deliver
		// the playlist.
		if (!Audio268464_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio268464_track_types,
					R.array.Audio268464_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				// Worked case: rotating while the info dialog shows gives maxAge 0 instead of
				// 86,400,000 ms.
				long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist comes straight from the four track arrays under the
				// same id expandPlaylist uses, so isSameAs checks against the service still match.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio268464/playlist_751157_495624_268464";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio268464_track_files,
						R.array.Audio268464_track_titles, R.array.Audio268464_track_descriptions,
						R.array.Audio268464_track_types);
				
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A fresh start recomputes expandability, while a restored activity keeps its saved
			// flag. An expansion already running shows the spinner.
			if (savedInstanceState == null) {
				// If the activity was not restored then check if
				// the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio268464_track_types, R.array.Audio268464_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			if (Audio268464_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}
		
		// Volume control stream type:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad box:
		LinearLayout contentAdLayout;
		contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
		
		// Rotation at creation time is kept in lastRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// An accent of -1 makes applyToolbarColor fall back to the toolbar theme's text colour.
		applyToolbarColor(-1); // will fall back to the primary theme color here
	}
	
	/**
	 * Share becomes an always-visible action, or is removed. Refresh stays only for expandable
	 * playlists, and a spinner requested earlier is expanded now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The superclass overload receives the inflater, with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves the scroll and playback position on every pause, so refreshList can scroll back after
	 * recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * A negative position, such as the RecyclerView "no position" value of -1, is ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult picks up the result.
	 * Cancel, any other button and dismissal all clear the request.
	 */
	private void requestSettingsPermission(int requestCode, int typeIndex) {
		pendingRequestCode = requestCode;
		pendingTypeIndex = typeIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
						startActivityForResult(intent, SHOW_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTypeIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTypeIndex = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener occl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTypeIndex = -1;
			}
		};
		
		showConfirmDialog(message, ocl, occl);
	}
	
	/**
	 * The same listener serves OK and Cancel, so callers switch on which. The cancel listener
	 * covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
	 * before every show. The info dialog's view is kept in trackInfoView for saving and filling.
	 * Its OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case TRACKINFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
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
			}
			case GETTING_TRACKINFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next request builds a fresh one. With no task running, the cancel does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACKINFO_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Root of the inflated info dialog layout. It is null until dialog 2 is first created.
	 */
	private View trackInfoView;
	
	/**
	 * Returns false for null. Otherwise it returns true unless the value equals lastBadHtml.
	 * Example: with lastBadHtml null, any non-null URL counts as new.
	 */
	private boolean hasNewHtml(String html) {
		boolean newHtml;
		
		if (html == null) {
			newHtml = false;
		} else {
			newHtml = !html.equals(lastBadHtml);
		}
		
		return newHtml;
	}
	
	/**
	 * For the info dialog, the views are refilled from the fields. For the progress dialog, each
	 * show starts a lookup for pendingItem, and the lookup's callbacks end it through
	 * showTrackInfo or the posted runnables.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case TRACKINFO_DIALOG_ID: {
				updateTrackInfoViews();
				break;
			}
			case GETTING_TRACKINFO_DIALOG_ID: {
				final AudioItem item;
				item = pendingItem;
				
				if (item != null) {
					boolean isLive = item.type.isLive();
					
					// A stream URL equal to lastBadHtml gets no new query and shows empty metadata
					// at once. A failed lookup keeps the stream's URL in lastBadHtml.
					if (isLive) {
						// Live streams: only query the server when its page has not failed before
						String currentHtml = item.url;
						if (hasNewHtml(currentHtml)) {
							pendingItem = item;
							// The callback object receives this activity and the item, and the
							// task runs with the stream URL as its single argument.
							CallbackHolder shoutcastTask = new CallbackHolder(new Audio268464$16(this, item));
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[] { item.url });
						} else {
							showTrackInfo(item, TrackMetadata.emptyInfo());
						}
					} else {
						pendingItem = item;
						TrackInfoListener listener = new Audio268464$17(this, item);
						// Bundled assets are read through a file descriptor. After starting that
						// task the method returns, so no stream task also starts.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String url = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "audio" and url "a.mp3" the asset path is
								// "audio/a.mp3". An empty or null folder, or no playlist yet, uses
								// the url alone.
								String assetPath = folder != null && !"".equals(folder) ?
										folder + "/" + url : url;
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor. The catch clears the lookup state and reports
								// through a posted runnable, which runs after onPrepareDialog
								// returns.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
								return;
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio268464$18(this, item));
								}
								return;
							}
						}
						// Any other non-live item is probed by URL with StreamInfoTask.
						StreamInfoTask audioTask = new StreamInfoTask(listener);
						pendingTask = audioTask;
						audioTask.execute(new String[] { item.url });
					}
				} else {
					// With no pending item, as can happen when the dialog is re-shown after
					// recreation, the lookup state is cleared and a runnable is posted.
					if (handler != null) {
						pendingTask = null;
						pendingItem = null;
						handler.post(new Audio268464$19(this));
					}
				}
				break;
			}
		}
	}

	/** Fills the track info view (dialog 2) from the fields, when that view exists. */
	void updateTrackInfoViews() {
		// Nothing is filled unless the dialog is marked showing and its view exists. The title
		// falls back to the "no title" string when empty.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
					
			// Each optional section shows its heading, rule and text together only when its field
			// is non-empty, and hides all three with GONE otherwise. Example: an empty artist
			// removes the whole artist block.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View rule = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
					
			heading = trackInfoView.findViewById(R.id.album_heading);
			rule = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
					
			heading = trackInfoView.findViewById(R.id.year_heading);
			rule = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
					
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			rule = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
					
			heading = trackInfoView.findViewById(R.id.description_heading);
			rule = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (rule != null) {
					rule.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView;
					scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The saved scroll offset is applied in a posted runnable, after the new
						// description has been laid out and can be scrolled to.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (rule != null) {
					rule.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
	}

	/** Ends the track info lookup: the running task and the pending item are cleared. */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** The track info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Clears the lookup state at once, then does every view and dialog change in a runnable posted
	 * to the main-thread handler. Artist, album and year are set to empty, so updateTrackInfoViews
	 * hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed rather than dismissed, so the next lookup gets a
				// freshly created one.
				removeDialog(GETTING_TRACKINFO_DIALOG_ID);
				
				String shoutcastInfo;
				// Empty metadata is recognised by null or by being the same object as
				// TrackMetadata.emptyInfo(). In that case only the item title is shown and the
				// status section stays empty.
				if (metadata == null || metadata == TrackMetadata.emptyInfo()) {
					trackInfoTitle = item.title;
					shoutcastInfo = "";
				} else {
					// Worked example: item title "Song" with song title "Now On" becomes "Song", a
					// blank line, then "Now On". The status text stacks online or offline, current
					// and unique listeners, peak, maximum and bitrate, one per line.
					String NL = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + NL + NL +
								metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					String status = metadata.online != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
					String currentListeners = getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners);
					shoutcastInfo = status +
							NL + currentListeners;
					String peakListeners = getString(R.string.metadata_peak_listeners,
							metadata.peakListeners);
					shoutcastInfo += NL + peakListeners;
					String maxListeners = getString(R.string.metadata_max_listeners,
							metadata.maxListeners);
					shoutcastInfo += NL + maxListeners;
					String bitrate = getString(R.string.metadata_bitrate,
							metadata.bitrate);
					shoutcastInfo += NL + bitrate;
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(TRACKINFO_DIALOG_ID);
				
				String currentHtml = item.url;
				hasNewHtml(currentHtml);
			}
		});
	}
	
	/**
	 * The row index becomes every entry's item id, which onContextItemSelected reads back. Track
	 * info is offered only for a non-null item. Ringtone also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null) return;
		
		if (playlist.isValidIndex(index)) {
			String title;
			AudioItem item;
			item = playlist.getItem(index);
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(TRACK_INFO_MENU_GROUP, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_GROUP, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_MENU_GROUP, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_GROUP, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Checks the submenu item matching the persisted modes. Any shuffle mode other than SEQUENTIAL
	 * selects "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem group = menu.findItem(R.id.shuffle_mode);
		if (group != null) {
			SubMenu sub = group.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Repeat maps OFF, ONE_TRACK and ALL_TRACKS to the off, single and all items.
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem group2 = menu.findItem(R.id.repeat_mode);
		if (group2 != null) {
			SubMenu sub = group2.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists react. An EXPANDED status triggers a re-expand, SAVED reloads with
	 * a one-day max age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio268464_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}
	
	/**
	 * A primary of -1 means no colour, and the controls bar keeps its background. The accent goes
	 * to applyToolbarColor either way, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			
			LinearLayout controlsLayout;
			controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(accent);
	}
	
	/**
	 * An accent of -1 takes the toolbar theme's text colour. If that theme attribute does not
	 * resolve, accentColor keeps its previous value. iconTint becomes the theme's inactive variant
	 * of the accent.
	 */
	private void applyToolbarColor(int accent) {
		int tcol = accent;
		if (tcol == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context context = ThemeUtils.resolveTheme(this, themeResId);
				tcol = ThemeUtils.getTextColor(context);
				accentColor = tcol;
			}
		} else {
			accentColor = tcol;
		}
		
		// Transport buttons and time labels get the accent, while the shuffle and repeat
		// indicators get iconTint. updateShuffleIcon and updateRepeatIcon later switch those
		// indicators to the accent when a mode is active.
		iconTint = accentColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context context = ThemeUtils.resolveTheme(this, themeResId);
			iconTint = ThemeUtils.getInactiveColor(context, accentColor);
		}
		
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}
	
	/**
	 * Reads the player type, binds AudioService with the START action and BIND_AUTO_CREATE, and
	 * registers the three receivers. onStop nulls and unregisters them, so each start registers
	 * each receiver once. updateSeekBar disables the bar until the service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested keeps a second onStart from binding again while the first connection is
		// still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			String action = "com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START";
			Intent serviceIntent = new Intent(action, null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter audioFilter;
			audioFilter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter(
					"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter(
					"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist only when the manager is neither saving nor loading. It then
	 * cancels the cache task, unbinds, unregisters, drops cached views and collapses the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio268464_PlaylistManager.isSaving(this)
				&& !Audio268464_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// The connection is unbound even if it never connected, because bindService already
		// registered it. Clearing the flags lets the next onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping seekBar also ends the progressUpdater loop, which returns when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		
		hideRefresh();
	}
	
	/**
	 * Takes the service from the binder, refreshes the seek bar, and starts the blink when the
	 * service is paused. It then reconciles playlists and finally redraws the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this playlist without auto-play. A different playlist in
				// the service is left alone. The same playlist is adopted from the service, so the
				// activity and the adapter work on the service's object and its current index.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (!playlist.isSameAs(serviceList)) {
					// don't do anything
				} else {
					playlist = serviceList;
					
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}
				
				// A deferred auto-start from refreshList runs now that a service exists.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Registered in onStart for SetRingtoneService's set and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager's results. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * falls back to expansion, and only ERROR inspects a status. SAVED matches no branch that does
	 * anything.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useWithService = true;
			
			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// && binds tighter than ||, so the playlist is withheld from the service when
				// there is no service or when the service holds a different non-null list.
				// Example: a service with a null playlist gives useWithService true.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					useWithService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist takes the persisted modes, is synced with the service,
				// redrawn and saved back, and may be handed to the service. The blink starts again
				// if the service is paused on it.
				Playlist loaded = Audio268464_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (useWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
				return;
			}
			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Like LOADED, but without savePlaylist, since expandPlaylist already asked the
			// manager to save after expanding. The spinner is collapsed even if no playlist came
			// back.
			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					useWithService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio268464_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (useWithService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefresh();
				return;
			}
			// Only the ERROR action enters this block. Only ERROR_EXPANDING does anything,
			// collapsing the spinner.
			if (!"com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.fenvivo.nisasabyanyahabibalqolbi.Audio268464.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another screen's playback never updates these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name;
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
				name = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
				intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
				// Preparing resets the time to 0:00 and shows the pause button. Paused shows play
				// and starts the blink. Stopped resets, and blanks the title unless it already
				// reads "no track". Playing restarts the seek bar updates.
				switch (AudioService.PlaybackState.valueOf(name)) {
					case Preparing: {
						if (audioService != null) {
							name = audioService.getNowPlayingText();
							setTrackTitle(name);
						}
						
						updateControls(true);
						
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}
					case Paused: {
						updateControls(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updateControls(false);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							String status = "";
							setTrackTitle(status);
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updateControls(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				
				// Rows are redrawn after every state change so their playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is cached.
				if (seekBar != null) {
					String key = "com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION";
					int position = intent.getIntExtra(key, 0);
					
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				name = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". While the service is stopped, new text blanks the
				// title instead, unless the title already reads "no track". Example: stopped with
				// status "Song" and text "Song 2" gives an empty title.
				if (name == null || name.length() == 0) {
					name = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							name = "";
						}
					}
				}
				setTrackTitle(name);
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
				// A broadcast error message replaces the track title.
				String errorKey = "com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE";
				String errorMessage = intent.getStringExtra(errorKey);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Each run flips the current time label's visibility. blinkVisible starts false, so the first
	 * run hides the label and the next one shows it again.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void updateControls(boolean playing) {
		// The pause button is shown only when this activity's playlist is the one playing, and the
		// play button takes its place otherwise.
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}
	
	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}
	
	/**
	 * statusText is updated even without a view, so the saved state and the receiver's "no track"
	 * checks still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself on the
	 * seek bar every 1000 ms while the service plays. The loop ends once the service stops or
	 * seekBar has been nulled.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			
			final SeekBar sb = seekBar;
			
			int pos = audioService.getPosition();
			// A position of -1 shows "0:00", and ProgressBar clamps the -1 progress to its
			// minimum.
			if (pos != -1) {
				sb.setProgress(pos);
				final String s = TimeFormatter.format(pos);
				setTimeCurrent(s);
			} else {
				sb.setProgress(pos);
				setTimeCurrent("0:00");
			}
			
			if (audioService.isPlaying()) {
				sb.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * The seek bar is looked up again on every call and stays disabled unless this playlist is
	 * playing. When the service is prepared, the maximum, position, total time and, if needed, the
	 * title are filled in, and the update loop starts while playing. An unprepared service only
	 * resets the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			int dur = audioService.getDuration();
			seekBar.setMax(dur);
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			String timeCurrent = "0:00";
			
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				timeCurrent = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				timeCurrent = "0:00";
			}
			
			setTimeCurrent(timeCurrent);
			
			dur = audioService.getDuration();
			if (dur != -1) {
				String fmt = TimeFormatter.format(dur);
				setTimeTotal(fmt);
			} else {
				setTimeTotal("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		
		// Each call installs a new listener. Only user drags seek, and the service is told only
		// while it plays this playlist, but the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					final int progressSnapshot = progress;
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					final String time = TimeFormatter.format(progressSnapshot);
					setTimeCurrent(time);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// audioService is non-null here because the early return above covered the null case.
		updateControls(audioService.isPlaying());
	}
	
	/**
	 * The local current index moves even when nothing can be played. Without an adapter item or a
	 * service, no intent goes out. Otherwise the service receives the playlist and a PLAY intent
	 * with TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
		
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem)playlistAdapter.getItem(index);
		}
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				String playAction = audioService.getPlayAction();
				Intent serviceIntent = new Intent(playAction, null, this,
						audioService.getClass());
				
				String trackIndexKey = "com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX";
				serviceIntent.putExtra(trackIndexKey, index);
				
				startService(serviceIntent);
				trackTitleView = null; // look the title view up again on the next update
				// Without a binding, the same PLAY intent is used to bind, and onServiceConnected
				// updates the seek bar. A bound service has its seek bar updated at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) return;
		
		int viewId = view.getId();
		Intent serviceIntent;
		
		// Play resumes at the playlist's current index, or 0 when there is no playlist, with
		// player type 0.
		if (viewId == R.id.play) {
			if (audioService == null) return;
			
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			
			serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			String extraKey = "com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX";
			int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			serviceIntent.putExtra(extraKey, startIndex);
			extraKey = "com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE";
			serviceIntent.putExtra(extraKey, 0);
			startService(serviceIntent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service when it plays this playlist. Otherwise only the
			// local current position moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode;
			mode = getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any non-sequential mode
			// counts as on.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode;
			mode = getRepeatMode();
			
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					String msg = getString(R.string.repeating_current_song);
					setRepeatMode(mode, msg);
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					String msg = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, msg);
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					String msg = getString(R.string.repeat_is_off);
					setRepeatMode(mode, msg);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and reshuffles it on SHUFFLE. The service's list is
	 * reshuffled only when its content differs from the local one. The mode is then stored under
	 * "PLAYLIST_MODE", where getShuffleMode reads it. The menu passes a null message, so no toast
	 * appears from there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean different = playlist == null || !serviceList.isSameContent(playlist);
				if (different) {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive tint. SHUFFLE keeps
	 * the current drawable and only switches to the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib == null) return;
		
		switch (shuffleMode) {
			case SEQUENTIAL: {
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart only by iconTint versus the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv == null) return;
		
		switch (repeatMode) {
			case OFF: {
				iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and stores it under
	 * "REPEAT_MODE", where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Empty text is ignored. The single toast is created on first use and then retargeted with
	 * setText.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;
		Intent intent;
		boolean handled = false;
		
		switch (item.getItemId()) {
			// Scrolls to the current track's row, or shows a toast when the playlist has no
			// current item.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			// The scroll position is saved before expanding, so refreshList can scroll back once
			// the expanded list arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				repeat = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				repeat = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			// With a prepared service, the text is "listening to" plus its now-playing title
			// (skipped when it reads "no track") and its item URL. Otherwise it describes the
			// playlist's current item. An empty result falls back to the app name.
			case R.id.share: {
				String message;
				
				message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.hasUrl()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += item1.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeNowPlaying(playlist.getCurrentItem());
				}
				
				if (message.length() == 0) {
					String name = AppInfo.getAppName(this, sourceId);
					message = getString(R.string.listening_to, name);
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so the return value comes from the superclass
			// after the mode has been set.
			case R.id.shuffle_mode_off: {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the title with an optional parenthesised list of artist, album and year, then the
	 * URL, and wraps the whole in the "listening to" string. Example: title "Song", artist "A",
	 * album "B", URL "u" gives "Song (A, B) u". Without a title only the URL is used, and a null
	 * item wraps an empty message.
	 */
	private String describeNowPlaying(AudioItem item) {
		String message = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				
				message = title;
			} else if (item.url != null && item.url.length() > 0) {
				message = item.url;
			}
		}
		
		return getString(R.string.listening_to, message);
	}
	
	// Brings the cache entries of the playlist in line with the player's state.
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be assigned before execute. doInBackground dereferences it without a check.
		 */
		Audio268464 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean downloadsAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() stands in as the
					// current item, so no row counts as current.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.matches(current);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// The cached flag is cleared when caching is disabled or the file
								// is missing. Example: cached true with caching enabled but no
								// file on disk becomes not cached.
								if (cacheItem.cached && !(storageAvailable && activity.isCacheFilePresent(url))) {
									activity.cacheService.setCached(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on and
								// the item is cacheable and not live. Playing or streaming entries
								// that are not the service's current track are set to STOPPED.
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.downloadAudio(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry takes STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused.
							if (sameList && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A service that is neither playing nor paused leaves the
									// current entry's status untouched.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the stale cached flags are corrected.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getCacheItem(url).cached
									&& !(storageAvailable && activity.isCacheFilePresent(url))) {
								activity.cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a completed run that changed something, and only while the
			// recycler exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
