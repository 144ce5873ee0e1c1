/*
 * Runs the playlist screen of an audio player: it lists tracks in a RecyclerView, sends play,
 * pause, seek, shuffle and repeat commands to a bound AudioService, and mirrors that service's
 * broadcasts back into the toolbar controls, seek bar and list rows. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded from or expanded
 * into a saved JSON file by Audio268461_PlaylistManager, whose broadcasts swap the new Playlist in
 * and hand it to the service. Context-menu actions fetch track metadata into a dialog, set a track
 * as ringtone, notification or alarm sound through a write-settings and storage permission chain,
 * share a text, or drive AudioCacheService downloads. Binding and receiver registration happen in
 * onStart and are undone in onStop, so most service calls first check audioService for null.
 * Shuffle and repeat choices persist in shared preferences, and the list scroll position persists
 * in activity preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio268461 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Value handed to AppInfo.getAppName when the share text falls back to the app name; -1 means
	 * unset, and onCreate replaces it with AppInfo.getAppNameId before any menu can use it.
	 */
	int themeColor = -1;

	//================================================================================================================
	// Constants

	private static final String sPlaylistFileName = "Audio268461_playlist.json";
	/**
	 * Cache file name given to AudioCacheService.requestCache as soon as cacheConnection connects;
	 * the playlist file name above is the one passed to every load, save and expand intent of the
	 * playlist manager.
	 */
	private static final String sCacheFileName = "Audio268461_cache.dat";

	/**
	 * Playlist id given to both PlaylistExpanders built here (the resource-built list in onCreate
	 * and the empty stub in expandPlaylist), so a loaded, expanded or resource list all carry the
	 * same id.
	 */
	private static final String PLAYLIST_KEY = "Audio268461/playlist_751157_495624_268461";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; KEY_GETTING_TRACK_INFO
	 * holds the AudioItem whose metadata was still being fetched, as a Parcelable.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs: the wait dialog shows a spinner while metadataTask runs, and
	 * onPrepareDialog starts that task; the metadata dialog then displays the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_METADATA = 2;
	private static final int DIALOG_WAIT_FOR_METADATA = 3;

	/**
	 * These codes are stored in pendingPermissionType and are also passed as the request code to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map each one back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending sound assignment.
	 */
	private static final int REQUEST_CODE = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group, while the item id of
	 * each entry carries the playlist index of the row it was opened on.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_GET_TRACK_INFO = 6;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NEXT_CACHED = 15;
	private static final int GROUP_PLAY_PAUSE = 16;
	private static final int GROUP_PLAY_STOP = 17;
	private static final int GROUP_PLAY_BEGINNING = 18;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_WITH_REPEAT = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_DELETE = 19;

	//================================================================================================================
	// Static fields

	private static boolean sEnabled = true;

	/**
	 * Shared helper that isParentReachable asks, with the "material" key, whether the parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

	//================================================================================================================
	// Persistent fields

	String statusText;
	//
	boolean showingTrackInfo;
	/**
	 * Texts and scroll offset of the metadata dialog; showTrackInfo fills them, and they are saved
	 * and restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the metadata dialog, inflated in onCreateDialog; it stays null until that
	 * dialog is first created, which updateTrackInfoViews and onSaveInstanceState check before
	 * touching it.
	 */
	private View trackInfoView;
	//
	AudioItem pendingTrack;
	/**
	 * Metadata lookup now running for pendingTrack; cancelled by the wait dialog's cancel listener
	 * and by onDestroy, and cleared by showTrackInfo and resetTrackInfo.
	 */
	InfoTaskBase metadataTask;
	/**
	 * Url of a live stream for which no new lookup is started: when hasNewBadHtml sees the same
	 * url, empty info is shown at once. It is volatile, so a write on any thread is seen by the
	 * next read.
	 */
	volatile String lastBadHtml;

	//================================================================================================================
	// Temporary fields

	private boolean retainingConfig;
	/**
	 * Display rotation read in onCreate; -1 until a Display was found.
	 */
	private int screenRotation = -1;
	private int toolbarColor;

	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	//
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set before
	 * bindService; together they keep onStart and playTrack from binding twice and let onStop
	 * unbind a binding that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	//
	private AudioCacheService cacheService;
	/**
	 * Set while the cache service connection is up and cleared when it drops; cacheService itself
	 * stays non-null afterwards.
	 */
	private boolean cacheBound;
	private CacheRefreshTask cacheTask;
	//
	private Playlist playlist;
	/**
	 * Whether the toolbar keeps the refresh entry; expandable playlists turn it on in onCreate,
	 * and refreshMenuItem keeps that entry so its action view can be expanded or collapsed as
	 * progress.
	 */
	private boolean refreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for while no menu item existed yet;
	 * onCreateOptionsMenu replays it through showRefreshAction.
	 */
	private boolean progressActive;
	/**
	 * True when the playlist comes from the playlist manager's file rather than straight from
	 * resources; it decides the load path in onCreate and whether onStop and onRestart save or
	 * reload the file.
	 */
	private boolean playlistIsExpandable;
	//
	private boolean autoPlayPending;
	//
	private int pendingPermissionType = -1;
	/**
	 * Sound type and playlist index carried through the permission dialogs and screens; -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionTrack = -1;
	//
	private AudioCacheStore trackInfoTask;
	//
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Single Toast reused by showToast, so a quick second message replaces the first instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tints for the toolbar controls until applyThemeColors replaces them from the toolbar theme
	 * or a swatch; inactiveColor marks shuffle and repeat while they are off.
	 */
	private int activeColor = ~0x20000000;
	private int inactiveColor = ~0x20000000;

	/**
	 * Switches for the context menu entries; each one is also checked again when its entry is
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the Share options item is shown as an icon in the app bar; otherwise it is
	 * removed from the menu.
	 */
	private boolean shareInToolbar = true;

	/**
	 * Handler created on the thread that builds the activity, so its posted runnables run there;
	 * metadata lookups use it to finish their work on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returns "audio_event", the lower-cased type name with an "_event" suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether this screen's parent can be reached, using the "material"
		// key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens, taken from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns true when the device reports a phone type other than PHONE_TYPE_NONE, and also when
	 * no TelephonyManager is returned; the ringtone menu entry and the ringtone branch of
	 * setTrackAsSound depend on it.
	 */
	private boolean hasTelephony()
	{
		boolean retval = false;

		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			retval = true;

		return retval;
	}

	// ==============================================================================================================
	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, then either promotes Share to an always-visible icon or
		// removes it, and either keeps the refresh entry (replaying pending progress) or removes
		// it and forgets the item.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar)
		{
			// Show Share as an action item in the app bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is only valid while the menu exists; storing null when refresh is off
		// keeps showRefreshAction and hideRefreshAction from touching an item that was removed.
		if (refreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries so they match the modes read from preferences
	 * each time the menu opens; any shuffle mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * itemId is the playlist index of the long-pressed row; a valid index gets a track info entry
	 * when its item exists, then the ringtone (only with telephony), notification, alarm and share
	 * entries allowed by the flags.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemId)
	{
		if ((playlist != null) && playlist.isValidIndex(itemId))
		{
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_GET_TRACK_INFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && hasTelephony()) menu.add(GROUP_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(GROUP_NOTIFICATION_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(GROUP_ALARM_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(GROUP_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Every entry here carries the row's playlist index as its item id; an id of -1, or an unknown
	 * group, goes to the superclass, while a handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Only records the item and shows the wait dialog; the lookup itself starts in
				// onPrepareDialog, which runs each time that dialog is shown.
				case GROUP_GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLive();
							pendingTrack = audioItem;
							showDialog(DIALOG_WAIT_FOR_METADATA);
						}
					}
					break;

				// Assigning a sound first needs the system write-settings grant; without it the
				// user is sent to the settings screen and the request resumes in onActivityResult,
				// otherwise the storage permission step follows at once.
				case GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestSoundPermissionAndSet(PERMISSION_RINGTONE_REQUEST_CODE, itemId);
						else
							requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, itemId);
					}
					break;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestSoundPermissionAndSet(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
						else
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					}
					break;

				case GROUP_ALARM_SOUND:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestSoundPermissionAndSet(PERMISSION_ALARM_SOUND_REQUEST_CODE, itemId);
						else
							requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, itemId);
					}
					break;

				// The share text comes from nowPlayingText for the row's item; if that text is
				// empty the app name wrapped in the listening_to string is used instead.
				case GROUP_SHARE:
					{
						if (shareMenuEnabled)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null)
								{
									String nowPlayingText = nowPlayingText(audioItem);
									if (nowPlayingText.length() == 0)
										nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

									shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if (shareIntent != null)
								startActivity(shareIntent);
						}
					}
					break;

			   // Only cacheable, non-live items are downloaded; with a bound cache service the
			   // download is asked for directly, otherwise the service is started with a DOWNLOAD
			   // intent whose AUTOPLAY extra is true.
			   case GROUP_DOWNLOAD:
				   {
					   if (playlist != null)
					   {
						   AudioItem audioItem = playlist.getItem(itemId);
						   if (audioItem != null)
						   {
							   if ((audioItem.isCacheable()) && !audioItem.type.isLive())
							   {
								   if (cacheService != null)
									   cacheService.downloadAudio(audioItem.url, false, true);
								   else
								   {
									   Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									   intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
									   intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
									   startService(intent);
								   }
								   getEventName();
								   getActivityTitleForAnalytics();
							   }
						   }
					   }
				   }
				   break;

			   // Same path as above, but the intent's AUTOPLAY extra is false and the direct call
			   // passes false as its last argument.
			   case GROUP_DOWNLOAD_WITH_REPEAT:
				   {
					   if (playlist != null)
					   {
						   AudioItem audioItem = playlist.getItem(itemId);
						   if (audioItem != null)
						   {
							   if ((audioItem.isCacheable()) && !audioItem.type.isLive())
							   {
								   if (cacheService != null)
									   cacheService.downloadAudio(audioItem.url, false, false);
								   else
								   {
									   Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									   intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
									   intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
									   startService(intent);
								   }
							   }
						   }
					   }
				   }
				   break;

			   // Cancelling needs the bound cache service; with no binding the selection is
			   // consumed without effect.
			   case GROUP_CANCEL_DOWNLOAD:
				   if (playlist != null)
				   {
					   if (cacheService != null)
					   {
						   AudioItem audioItem = playlist.getItem(itemId);
						   if (audioItem != null)
							   cacheService.cancelDownload(audioItem.url);
					   }
				   }
				   break;

			   // Deletes the cached audio of the row, directly when bound, otherwise through a
			   // DELETE intent to the cache service.
			   case GROUP_DELETE:
				   if (playlist != null)
				   {
					   AudioItem audioItem = playlist.getItem(itemId);
					   if (audioItem != null)
					   {
						   if (cacheService != null)
							   cacheService.deleteAudio(audioItem.url);
						   else
						   {
							   Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							   intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
							   startService(intent);
						   }
					   }
				   }
				   break;

			   // Pause applies only when the service is playing this playlist and the row is its
			   // current track; the service's start index and autoplay are reset before the pause
			   // intent is sent.
			   case GROUP_PLAY_PAUSE:
				   if (audioService != null)
				   {
					   if (playlist != null)
					   {
						   if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						   {
							   audioService.startIndex = 0;
							   audioService.setAutoPlay(false);
							   Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							   startService(intent);
						   }
					   }
				   }
				   break;

			   // Stop follows the same rule as pause: only the current row of the playlist the
			   // service holds is stopped.
			   case GROUP_PLAY_STOP:
				   if (audioService != null)
				   {
					   if (playlist != null)
					   {
						   if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						   {
							   audioService.startIndex = 0;
							   audioService.setAutoPlay(false);
							   Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							   startService(intent);
						   }
					   }
				   }
				   break;

				// For the row the service is on, playback seeks to 0 and the cached progress is
				// reset; for any other row only the stored cache progress is reset. The rows are
				// redrawn only if one of the two happened.
				case GROUP_PLAY_BEGINNING :
					if (audioService != null)
					{
						if (playlist != null)
						{
								boolean handled = false;
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (cacheService != null) cacheService.setProgress(playlist.getUrl(itemId), 0);
									handled = true;
								}
								else if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUrl(itemId), 0);
									handled = true;
								}

								if (handled)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) adapter.notifyDataSetChanged();
								}
						}
					}
					break;

				// Both play entries start the row through playTrack, which also hands this
				// playlist to the service.
				case GROUP_PLAY:
				case GROUP_PLAY_NEXT_CACHED:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * retval false hands the item to the superclass; the shuffle entries set it to false even
	 * after acting, so the superclass also receives them, and a repeat entry falls through the
	 * same way when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean retval = true;
		// Handle item selection
		switch (menuItem.getItemId())
		{
			// The list position is saved first so refreshList can scroll back to it once the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Scrolls to the current track only when the playlist has a current item; otherwise a
			// toast explains there is none.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentItem() != null)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				retval = false;
			}
				break;

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retval = false;
			}
				break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else retval = false;
			}
				break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else retval = false;
			}
				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else retval = false;
			}
				break;

			// With a prepared service the text is the listening_to string around the now-playing
			// title (skipped when it is empty or the no_track text), plus the playing item's url;
			// otherwise it is built from the playlist's current item, and an empty result falls
			// back to the app name.
			case R.id.share:
			{
				String nowPlayingText = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, trackTitle);

					// Append the URL of the playing item if it has one
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUrl()) nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.url;
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
			}
				break;

			default:
				retval = false;
				break;
		}

		if (retval == false) retval = super.onOptionsItemSelected(menuItem);

		return retval;
	}

	// ==============================================================================================================
	// Dialogs

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs; other ids go to the superclass, which returns its own
		// dialog or null.
		Dialog retval = null;

		switch (id)
		{
			case DIALOG_TRACK_METADATA:
				LayoutInflater infoInflater = LayoutInflater.from(this);
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

				// Both the OK button and a cancel clear showingTrackInfo, so the dialog is not
				// rebuilt from saved state after it was dismissed.
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(DialogInterface dialog, int which)
						   {
							   showingTrackInfo = false;
						   }
					   }
				   ).setOnCancelListener(new DialogInterface.OnCancelListener()
					   {
						   @Override
						   public void onCancel(DialogInterface dialog)
						   {
							   showingTrackInfo = false;
						   }
					   }
				   );
				retval = builder.create();
				break;

			case DIALOG_WAIT_FOR_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the lookup, forgets the pending item and
				// removes the dialog, so the next showDialog call builds a fresh one.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_WAIT_FOR_METADATA);
						}
					}
				};
				progressDialog.setOnCancelListener(onCancelListener);
				retval = progressDialog;
				break;

			default:
				retval = super.onCreateDialog(id);
				break;
		}

		return retval;
	}

	/**
	 * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null url counts as new.
	 */
	private boolean hasNewBadHtml(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Runs each time a managed dialog is shown, including when it is shown again after recreation;
	 * for the wait dialog this is where the metadata lookup for pendingTrack starts, and for the
	 * metadata dialog the views are refilled.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_METADATA)
		{
			updateTrackInfoViews();
		}
		else if (id == DIALOG_WAIT_FOR_METADATA)
		{
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null)
			{
			   // A live item gets a stream-status lookup unless its url equals lastBadHtml, in
			   // which case empty info is shown without any lookup.
			   if (audioItem.type.isLive())
			   {
				   if (hasNewBadHtml(audioItem.url))
				   {
					   pendingTrack = audioItem;
					   CallbackHolder shoutcastTask = new CallbackHolder(new Audio268461$16(this, audioItem));
					   metadataTask = shoutcastTask;
					   shoutcastTask.execute(new String[] { audioItem.url });
				   }
				   else
					   showTrackInfo(audioItem, TrackMetadata.emptyInfo());
			   }
			   else
			   {
				   pendingTrack = audioItem;
				   // Non-live items share one callback; the task chosen below depends on whether
				   // the item is a bundled asset or a url.
				   TrackInfoListener callback = new Audio268461$17(this, audioItem);

				 if (audioItem.isAsset())
				 {
					 AssetInfoTask infoCallback = new AssetInfoTask(callback);
					 metadataTask = infoCallback;
						try
						{
							String fullName = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path is the playlist folder joined to the item url when the
							// folder is non-empty: folder "audio" with url "intro.mp3" opens
							// "audio/intro.mp3".
							if ((folder != null) && !"".equals(folder)) fullName = folder + "/" + fullName;
						   AssetFileDescriptor fd = getAssets().openFd(fullName);
						   infoCallback.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and a
							// runnable for this item is posted to the handler instead of running a
							// task.
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) handler.post(new Audio268461$18(this, audioItem));
					   }
				 }
				 else
				 {
					 // Any other item has its url read by StreamInfoTask.
					 StreamInfoTask urlTask = new StreamInfoTask(callback);
					 metadataTask = urlTask;
					 urlTask.execute(new String[] { audioItem.url });
				 }
			   }
			}
			else if (handler != null) handler.post(new Audio268461$19(this));
		}

	}

	/** Fills the track info view (dialog 2) from the fields, when that view exists. */
	void updateTrackInfoViews()
	{
		// Acts only while the dialog is meant to be visible and its view exists; each optional
		// section (artist, album, year, trackInfoShoutcast, description) shows heading, divider
		// and text only for a non-empty string, otherwise all three are GONE, and an empty title
		// shows track_has_no_title.
		if (showingTrackInfo && (trackInfoView != null))
		{
			TextView textView;
			View headingView;
			View lineView;

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new description text has been
						// laid out; trackInfoScrollY comes from saved state or is 0 for a fresh
						// dialog.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
	}

	/** Ends the track info lookup: the running task and the pending item are cleared. */
	void resetTrackInfo()
	{
		metadataTask = null;
		pendingTrack = null;
	}

	/** The track info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Ends a lookup by clearing the pending state at once, then posts the UI work to the handler
	 * so the dialog calls run on the handler's thread whichever thread delivered the metadata.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
	    pendingTrack = null;
	    metadataTask = null;

	    // Show track info
	    if (handler != null) handler.post(new Runnable()
		{
	    	   @Override
	    	   public void run()
	    	   {
	    		   removeDialog(DIALOG_WAIT_FOR_METADATA);

			   final String lineSep = System.getProperty("line.separator");
			   // emptyInfo() is compared by identity, so only that exact object counts as "no
			   // metadata"; with metadata, item title "Radio" and song title "Live Set" give
			   // "Radio", two line separators, then "Live Set".
			   if ((trackMetadata != null) && (trackMetadata != TrackMetadata.emptyInfo()))
			   {
				   if (trackMetadata.getSongTitle().length() > 0)
					   trackInfoTitle = audioItem.title + lineSep + lineSep + trackMetadata.getSongTitle();
				   else
					   trackInfoTitle = audioItem.title;
				   StringBuilder builder = new StringBuilder();

				   // The status block lists online or offline (online != 0 means online), current
				   // and unique listeners, peak, maximum and bitrate, one per line.
				   builder.append(getString(trackMetadata.online != 0 ?
			          								R.string.metadata_status_online :
			          								R.string.metadata_status_offline))
				   .append(lineSep)
				   .append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners))
				   .append(lineSep)
				   .append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners))
				   .append(lineSep)
				   .append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners))
				   .append(lineSep)
				   .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

				   trackInfoShoutcast = builder.toString();
			   }
			   else
			   {
				   trackInfoTitle = audioItem.title;
				   trackInfoShoutcast = "";
			   }

			   // Artist, album and year are cleared on this path, so only the title, the status
			   // block and the item's own description appear.
			   trackInfoArtist = "";
			   trackInfoAlbum = "";
			   trackInfoYear = "";
			   trackInfoDescription = audioItem.description;
			   trackInfoScrollY = 0;

			   showingTrackInfo = true;

			   showDialog(DIALOG_TRACK_METADATA);

			   hasNewBadHtml(audioItem.url);
	    	   }
		});
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then appends the url when
	 * hasUrl() holds, and wraps the result in listening_to; title "Intro" with artist "Band", url
	 * "intro.mp3" and nothing else gives "Intro (Band) intro.mp3". Without a title the url alone
	 * is used, and a null item wraps an empty string.
	 */
	private String nowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
		{
		    String album = audioItem.album;
		    String artist = audioItem.artist;
		    String year = audioItem.year;
		    boolean haveAlbum = ((album != null) && (album.length() > 0));
		    boolean haveArtist = ((artist != null) && (artist.length() > 0));
		    boolean haveYear = ((year != null) && (year.length() > 0));
			nowPlayingText = audioItem.title;
		   if (haveAlbum || haveArtist || haveYear)
		   {
		       nowPlayingText += " (";
		       if (haveAlbum)
		       {
		    	   nowPlayingText += album;
		    	   if (haveArtist) nowPlayingText += ", " + artist;
		    	   if (haveYear) nowPlayingText += ", " + year;
		       }
		       else if (haveArtist)
		       {
		    	   nowPlayingText += artist;
		    	   if (haveYear) nowPlayingText += ", " + year;
		       }
		       else if (haveYear)
		    	   nowPlayingText += year;
		       nowPlayingText += ")";
		   }
		   if (audioItem.hasUrl())
			   nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + audioItem.url;
		}
		else if ((audioItem != null) && (audioItem.url != null) && (audioItem.url.length() > 0))
			nowPlayingText = audioItem.url;
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending sound request, then asks for confirmation; OK opens the system screen
	 * for this package's write-settings grant with REQUEST_CODE, while Cancel, any other button or
	 * a dismissal clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
						startActivityForResult(intent, REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * One click listener serves both buttons, which tell themselves apart by the which argument;
	 * the cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale
	 * dialog when the platform says one should be shown) or, when already granted, assigns the
	 * sound at once and clears the pending values.
	 */
	private void requestSoundPermissionAndSet(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		// Request the runtime permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingPermissionType, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio268461.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			switch (type)
			{
				case PERMISSION_ALARM_SOUND_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_RINGTONE_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
			}

	    	pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Maps each permission code back to its RingtoneManager type and assigns the pending track
	 * only when the first result is a grant; an empty grantResults counts as a denial. The pending
	 * values are cleared afterwards on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_ALARM_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}

			case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSION_RINGTONE_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

    	pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The write-settings screen's result code is not used; the grant is checked again, and only
	 * with a grant and a complete pending request does the storage step continue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE:
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
						requestSoundPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display string for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String retval = "";
		int resId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE :
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM :
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		if (resId != 0) retval = getString(resId);

		return retval;
	}

	/**
	 * Before Android M every app may write system settings without a runtime grant, so the check
	 * is only made on M and later.
	 */
	private boolean canWriteSettings()
	{
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			retval = Settings.System.canWrite(this);
		return retval;
	}

	/**
	 * Refuses when external storage is not mounted, when there is no playlist or item, for live
	 * streams, and for ringtones on a device without telephony; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	// ==============================================================================================================
	// Save/restore instance state

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog view, so a restored dialog reopens at the
		// same position; every trackInfo string is saved even when no dialog shows.
		super.onSaveInstanceState(outState);

		// Keep the item whose track info is being fetched so it is fetched again when re-constructed
		if (pendingTrack != null) outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS, progressActive);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	// ==============================================================================================================
	// Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and list, restores the saved track info and refresh state, then
		// either starts a playlist load, builds the list from resources, or waits for a load the
		// playlist manager is already running.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio268461_activity_title);

		// The music controls are inflated from a ViewStub; if inflation returns null the stub is
		// hidden.
		ViewStub toolbarControls = (ViewStub)findViewById(R.id.music_controls);
		if (toolbarControls != null)
		{
			toolbarControls.setLayoutResource(R.layout.music_controls);
			toolbarControls.setInflatedId(View.NO_ID);
			View inflated = toolbarControls.inflate();
			if (inflated == null) toolbarControls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shufflePlaylistButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shufflePlaylistButton != null) shufflePlaylistButton.setOnClickListener(this);

		ImageButton loopPlaylistButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (loopPlaylistButton != null) loopPlaylistButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppInfo.getAppNameId(this);

	    // restoringTrackInfo becomes true when the saved state had a visible metadata dialog or a
	    // pending lookup; it changes the age limit passed to loadPlaylistFile below.
	    boolean restoringTrackInfo;
	    if (savedInstanceState != null)
	    {
	    	restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
	    	showingTrackInfo = restoringTrackInfo;
		   lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
		   pendingTrack = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
	       if (pendingTrack != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

		   statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
		   if (statusText != null) setTrackTitle(statusText);

	       progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS);
	       refreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

	    	playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
	    }
	    else
	    	restoringTrackInfo = false;

		autoPlayPending = false;

		// While the playlist manager is already loading or expanding, no second request is
		// started; the receiver will deliver the result, and refresh progress is shown if an
		// expansion is running.
		if (!Audio268461_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio268461_track_types, R.array.Audio268461_track_files);
			if (playlistIsExpandable)
			{
				refreshAction = true;
				// 24 h is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead when a metadata
				// dialog is shown or being restored.
				long ignoreIfNewerThanMillisecs = 24L * 60L * 60L * 1000L; // 24 hrs
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? ignoreIfNewerThanMillisecs : 0L);
			}
			else
			{
				// A playlist that is not expandable is built at once from the track resource
				// arrays, with the modes from preferences, and shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio268461_track_files,
						R.array.Audio268461_track_titles, R.array.Audio268461_track_descriptions,
						R.array.Audio268461_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start computes expandability here; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null)
				refreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio268461_track_types, R.array.Audio268461_track_files);
			if (Audio268461_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 asks applyThemeColors to take colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Also stores the text in statusText so it is saved with the instance state and compared by
	 * the Stopped handling.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * With the menu item present its action view is expanded and nothing stays pending; without it
	 * progressActive is set so onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction()
	{
		boolean needToShow;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needToShow = false;
		}
		else
			needToShow = true;
		progressActive = needToShow;
	}

	/**
	 * Collapses the refresh action view if the item exists and drops any pending progress request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long ignoreIfNewerThanMillisecs)
	{
        Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.LOAD", null, this, Audio268461_PlaylistManager.class);
   		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", sPlaylistFileName);
   		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", ignoreIfNewerThanMillisecs);
   		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent is started.
	 */
	private void savePlaylistFile()
	{
	    Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.SAVE", null, this, Audio268461_PlaylistManager.class);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", sPlaylistFileName);
		Audio268461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
	 * its playback state name and current index; commit writes synchronously.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int foundPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (foundPosition != RecyclerView.NO_POSITION) ? foundPosition : 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Hands the manager an empty stub carrying this screen's id, modes and owner class, plus the
	 * resource ids of the track arrays, and asks it to expand them and save the result; progress
	 * shows until the PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio268461_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio268461_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268461_track_files);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268461_track_titles);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268461_track_descriptions);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268461_track_types);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", sPlaylistFileName);
		intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps in the playlist, then scrolls back to
	 * the saved row; a pending autoplay is resolved here when the service is already bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					 				R.layout.audio_list_row_audio268461));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}

	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    if (preferences != null)
	    {
	    	int listIndex = preferences.getInt("listIndex", 0);
	    	if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
	    }

		if (autoPlayPending && (playlist != null) && (audioService != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			boolean playEnqueuedTrack = playlist.isSameAs(currentPlaylist);
			// Autoplay starts track 0 when the service is stopped, or when it is paused on a
			// different playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !playEnqueuedTrack))
			   playTrack(0);
		    autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences for the shuffle and repeat choices, stored under "PLAYLIST_MODE" and
	 * "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF; the fallback to the playlist's or
	 * service's mode applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		if (repeatMode == null)
		{
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; as with repeat, the playlist
	 * and service are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode;
		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * With -1 the active colour is the toolbar theme's text colour (kept unchanged when no theme
	 * attribute exists), otherwise the given colour; the inactive colour is derived from it by the
	 * theme, then the buttons, time texts and indicators are tinted.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbar_theme));
		}
		else
			activeColor = swatchColor;

		inactiveColor = activeColor;

		int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbar_theme), activeColor);

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio268461_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A real swatch colours the controls bar background, and the text colour then retints the
	 * controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	// ==============================================================================================================
	// Click handling

	@Override
	public void onClick(View view)
	{
		// Handles the toolbar control buttons; prev and next send the service a command only when
		// it plays this playlist, otherwise they just move the local selection and redraw the
		// rows.
		if (view != null)
		{
			switch (view.getId())
			{
				// Play hands this playlist to the service and asks it to play the playlist's
				// current index, or 0 without a playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
				// toast naming the new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode currentMode = getRepeatMode();
					switch (currentMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist (shuffling it for SHUFFLE) and to the service's playlist,
	 * which is shuffled only when it does not have the same content as this one; then updates the
	 * indicator, stores the mode and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = playlistMode;
			if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !serviceList.isSameContent(playlist) : true)) serviceList.shuffle();
		}

		// Update indicator
		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Show message
		if ((message != null) && (message.length() > 0)) showToast(message);
	}

	/**
	 * SHUFFLE only retints the icon with activeColor; every other mode restores the plain shuffle
	 * icon in inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
	   ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
	   if (indicatorShuffle != null)
	   {
		   switch (playlistMode)
		   {
		   case SEQUENTIAL:
			   indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			   indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			   break;

		   case SHUFFLE:
			   indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			   break;

		   default:
			   indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			   indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			   break;
		   }
	   }
	}

	/**
	 * Sets the mode on the service and the playlist, updates the indicator, stores the mode name
	 * and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Update indicator
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message
		if ((message != null) && (message.length() > 0)) showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon, inactive
	 * for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored; the Toast is created lazily on first use.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows Pause only when the flag is true and the service is on this playlist, otherwise Play;
	 * exactly one of the two is visible once both views are found.
	 */
	private void updatePlayPauseButtons(boolean hasAudioService)
	{
		boolean servicePlayingThisPlaylist = hasAudioService && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(servicePlayingThisPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(servicePlayingThisPlaylist ? View.VISIBLE : View.GONE);
	}

	// ==============================================================================================================
	// Playback

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds this screen's playlist, whether or not it is playing right
		// now.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only with a bound cache service, a non-empty url, and an existing file at the path the
	 * service reports for it.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * The blinker can leave the time text invisible, so stopping it also makes the text visible
	 * again.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	/**
	 * Finds the seek bar if needed, rewinds it to 0 and shows "0:00".
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Brings both indicators in line with the stored modes.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Updates the controls from the audio service's broadcasts; every broadcast is ignored unless
	 * the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
					intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
					// The state name is parsed with valueOf, so the service must send one of the
					// PlaybackState names.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						// Stopped clears the title unless it already shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int currentPosition = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				}
				else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text becomes no_track; a non-empty text is blanked while the
					// service is stopped and the title is not already no_track.
					String text = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
					if ((text != null) && (text.length() != 0))
					{
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) text = "";
					}
					else
						text = getString(R.string.no_track);
					setTrackTitle(text);
				}
				else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
					if (errorMessage != null) setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a missing file triggers an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, against the old playlist: the service receives the new
				// list only when it had none or held this same list.
				boolean playEnqueuedTrack = (audioService != null);
				if (playEnqueuedTrack)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					playEnqueuedTrack = (currentPlaylist == null) || currentPlaylist.isSameAs(playlist);
				}
				// The stored modes override whatever the file held, so the loaded list follows the
				// current preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio268461_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Swap in the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					expandPlaylistIfNeeded(playlist);

					refreshList();
					updateIndicators();

					// A loaded playlist is written back at once through the manager.
					savePlaylistFile();

					if (playEnqueuedTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service on this playlist makes the time text blink again.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playEnqueuedTrack = (audioService != null);
				if (playEnqueuedTrack)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					playEnqueuedTrack = (currentPlaylist == null) || currentPlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio268461_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Swap in the expanded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					expandPlaylistIfNeeded(playlist);

					refreshList();
					updateIndicators();

					if (playEnqueuedTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed with valueOf; only ERROR_EXPANDING hides the refresh
				// progress.
				String statusName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Moves the service onto a freshly loaded or expanded playlist while keeping its place: the
	 * playing track's index is carried over, found in the new list by item and then by url when
	 * needed, and the service's playback state is copied.
	 */
	private void expandPlaylistIfNeeded(Playlist stubPlaylist)
	{
		if ((audioService != null) && (stubPlaylist != null))
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.reset();
				if (!currentPlaylist.matches((Object)playlist))
				{
					// The service is playing a different list: only carry over its position if it is the same list
					if (!currentPlaylist.isSameAs(stubPlaylist)) return;

					int index = currentPlaylist.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item;
					// otherwise the item is searched in the new list, and -1 leaves the new list's
					// current index as it was.
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Find the playing item in the new list
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = stubPlaylist.indexOf(playingItem);
							if (index == -1) index = stubPlaylist.indexOfUrl(playingItem.url);
						}
						else
							index = -1;
					}

					if (stubPlaylist.isValidIndex(index)) stubPlaylist.setCurrentIndex(index);
				}
				stubPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(stubPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks the index current, then, if the adapter has an item there and the service exists,
	 * hands this playlist to the service and starts playback of that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null)
			   audioItem = (AudioItem)playlistAdapter.getItem(index);
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updateSeekBar refresh the title from the service.
			titleView = null;

			// The play intent doubles as the bind intent when the service is not yet bound; once
			// connected, onServiceConnected updates the seek bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * On connect the service reference is stored and the seek bar synced; a non-empty service
	 * playlist that is the same list replaces this screen's copy, while an empty or missing one
	 * receives this screen's playlist, and a pending autoplay starts track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
	    	audioService = (AudioService)binder.serviceReference.get();
	        serviceBound = true;

	        updateSeekBar();

		    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		    	startBlinking();

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
				{
					if (playlist.isSameAs(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * On connect the cache service is stored and asked to open this screen's cache file; on
	 * disconnect the bound flag and trackInfoTask are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(sCacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player, unregisters all three receivers and drops the cached views;
	 * onStart redoes the binding and registration.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Audio268461_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested covers a binding that has not connected yet, so unbindService is called
		// for it too.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Reads the player type preference, binds the player service once, registers the receivers if
	 * onStop removed them, and syncs the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
	    {
	    	bindRequested = true;
	        Intent playerIntent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START", null, this,
	        						AudioService.class);
	        playerIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
	        bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268461.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After coming back, an expandable playlist is refreshed from the manager's last status:
	 * EXPANDED expands again, SAVED reloads the file with the 24 h limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio268461_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(24L * 60L * 60L * 1000L);
		}
	}

	/**
	 * The list position is saved on every pause, so refreshList can return to it later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		retainingConfig = false;
	}

	/**
	 * Cancels an unfinished metadata lookup and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Loads the ad into the content ad layout when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	// ==============================================================================================================
	// SeekBar handling

	TextView currentTimeView;
	/**
	 * Time text views are looked up lazily by setCurrentTimeText and setTotalTimeText.
	 */
	TextView totalTimeView;

	/**
	 * Looked up again by every updateSeekBar call and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	//
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Next visibility the blinker will apply to the time text; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each blinker tick shows or hides the current time text in turn, as long as the view has been
	 * found.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and repeats every 1000 ms while it plays; a position of -1 shows
	 * "0:00". The loop stops once playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Finds the current time view on first use and sets its text if it exists.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * While the service holds this playlist the seek bar is enabled and, if the player is
	 * prepared, gets duration, position and total time, with polling started while playing;
	 * otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

					// Update progress
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update track length
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still holds this playlist;
				// programmatic updates from the poller are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Play and Pause follow whether the service is playing right now.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Background pass that brings the cache service's per-track records in line with the files and
	 * the player's state, reading the activity's playlist and services from the worker thread.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio268461 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * With a service: stale cached flags are cleared, queued items download when auto-download
		 * is on, stale PLAYING or STREAMING marks become STOPPED, and the current track gets
		 * STREAMING, PLAYING or PAUSED. Without one only stale cached flags are cleared; any
		 * change makes the result true.
		 */
		@Override
		protected final Boolean doInBackground(Void... notUsed)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For a playlist the service does not hold, AudioItem.empty() stands in as the
					// current item, so no row counts as the current track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					for (int index = 0; (index < numTracks) && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(currentItem);

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Mark as not cached unless caching is enabled and the cached file is still there
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(url)))
								{
									activity.cacheService.setCached(url, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLive())
										activity.cacheService.downloadAudio(audioItem.url, false, false);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// stored state and is not counted.
									if (!activity.audioService.isPaused()) continue;
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only cached flags are checked against caching
					// being enabled and the files existing.
					int numTracks = activity.playlist.size();
					for (int index = 0; (index < numTracks) && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getCacheItem(url).cached
									&& !(cacheEnabled && activity.isCachedFileAvailable(url)))
							{
								activity.cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		/**
		 * Rows are redrawn only when the pass changed something, was not cancelled, and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

}
