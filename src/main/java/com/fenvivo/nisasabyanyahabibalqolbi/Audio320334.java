/*
 * Shows an audio playlist, plays its tracks through a bound AudioService, and offers per-track
 * actions: track info, ringtone, notification or alarm sound, sharing, and cache download or
 * delete. onCreate builds the playlist from resource arrays, or asks Audio320334_PlaylistManager
 * to load or expand a saved one, whose result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop unbinds, unregisters and saves. When the service connects, its list is reconciled with
 * the activity's list. Shuffle and repeat modes are stored in SharedPreferences and pushed to both
 * the displayed list and the service's list. A track info request runs a background task from
 * onPrepareDialog, and its result reaches showTrackInfo, which opens the info dialog.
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

public class Audio320334 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Keys for the instance-state Bundle. onSaveInstanceState writes each one and onCreate reads it
   * back, so a key renamed in one place must be renamed in both.
   */
  private static final String STATUS_TEXT = "StatusText";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog runs
   * on every showDialog; for DIALOG_WAITING_FOR_TRACK_INFO that is where the lookup task starts.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, compared in onActivityResult. It is kept
   * apart from the permission request codes 1 to 3 used with requestPermissions.
   */
  private static final int WRITE_SYSTEM_SETTINGS_CODE = 50;
  /**
   * Extra keys on the intent that setAudioAs sends to SetRingtoneService: the item, the playlist
   * folder and the ringtone type (1, 2 or 4).
   */
  private static final String AUDIO_ITEM = "com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM";
  private static final String AUDIO_FOLDER = "com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER";
  private static final String RINGTONE_TYPE = "com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE";
  /**
   * One file name is used for load, save and expand, so a saved expansion is the file a later load
   * reads.
   */
  private static final String PLAYLIST_FILENAME = "Audio320334_playlist.json";
  /**
   * Named preferences file that holds only the user's shuffle and repeat modes. The list scroll
   * index and player state go to getPreferences, the activity's own file, under the keys below.
   */
  private static final String PLAYLIST_PREFS = "com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity";
  private static final String USER_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String USER_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Written by saveListIndex into getPreferences. LIST_INDEX is read back by refreshList to
   * restore the scroll position.
   */
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String LIST_INDEX = "listIndex";
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private static boolean enabled = true;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  private MenuItem refreshItem;
  /**
   * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
   * then starts the animation. It is also kept across recreation in the Bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept. onCreate sets it when the playlist is expandable.
   */
  private boolean needRefresh;
  /**
   * Controls whether onRestart reloads and onStop saves the playlist; restored from the Bundle and
   * recomputed when the manager is idle.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList call starts track 0. onCreate resets it
   * to false.
   */
  private boolean refreshPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Bound through cacheConnection. Several context menu actions fall back to intents for
   * AudioCacheService when this is null.
   */
  private AudioCacheService cacheService;
  private AudioService audioService;
  private AudioCacheStore cacheStore;
  private Playlist playlist;
  /**
   * -1 means the app name id has not been looked up yet; onCreate resolves it, and sharing uses it
   * for the fallback text.
   */
  int appId = -1;
  /**
   * The set-as request waiting on a permission: requestCode holds the context-menu code 1, 2 or 3,
   * not the ringtone type, and pendingIndex the list position. -1 in either means nothing is
   * pending, and every exit path resets both.
   */
  private int requestCode = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * One Toast reused by showToast, so quick taps on the mode buttons replace the text instead of
   * stacking messages.
   */
  private Toast toast = null;
  /**
   * Starting values only; applyThemeColor replaces both in onCreate and again in
   * onToolbarSwatchReady.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * bindPending is set when bindService is called and cleared only in onStop. With serviceBound it
   * keeps onStart from binding again during one start-stop cycle, even before onServiceConnected
   * arrives.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  private boolean bindPending = false;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private String statusText;
  /**
   * Switches for the context menu entries; each is checked both when the menu is built and again
   * when an entry is selected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  /**
   * Toggled by each blinker tick; it decides whether the next tick shows or hides the current-time
   * text.
   */
  private boolean blinkOn = false;
  /**
   * Created with the thread that constructs the activity, so runnables posted from lookup
   * callbacks run on the UI thread where dialogs may be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Inflated once when the info dialog is built; updateTrackInfoViews fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View infoView;
  /**
   * Text and scroll offset for the track info dialog. They are filled by showTrackInfo and carried
   * through the Bundle, so an open dialog shows the same content after recreation.
   */
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info is being fetched. Non-null means a lookup is in progress; it is saved under
   * GETTING_TRACK_INFO and, once restored, it changes how onCreate loads the playlist.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task. Cancelling the waiting dialog or destroying the activity cancels it.
   */
  InfoTaskBase infoTask;
  /**
   * Stream url compared by isNewBadHtml; a live item with this url gets empty info without a new
   * task. volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is open. updateTrackInfoViews does nothing without it, and
   * onSaveInstanceState stores it.
   */
  boolean showingTrackInfo;

  private int rotation = -1;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Reconciles the activity and the service when the bind completes. onStart and playTrack bind
   * it.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The service instance is taken from the binder's serviceReference; the steps below need
      // audioService assigned first.
      ServiceBinder serviceBinder = (ServiceBinder)service;
      audioService = (AudioService)serviceBinder.serviceReference.get();
      serviceBound = true;

      // Now that audioService is set, the seek bar can be enabled and filled, and the progress
      // loop started if the service is playing this list.
      updateSeekBarState();

      // if player is paused, start the currentTimeView blinking because onServiceConnected doesn't fire those events

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        // The blinker field may be null here because field initializers run in order and it is
        // declared after this connection.
        if (blinker != null) {
          blinker.start();
        }
      }

      // take over the service's list state, or give the service this activity's list if it has none

      if ((playlist != null) && (audioService != null)) {
        // When the service already has a non-empty list that is not the same as this one, neither
        // list is changed and the service keeps playing its own.
        Playlist serviceList = audioService.getPlaylist();

        // startIndex 0 and autoplay off let the service hold the list without starting playback.
        if ((serviceList == null) || (serviceList.size() == 0)) {
          // if the service isn't playing anything, tell the service what's in the list
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(serviceList)) {
          // restore the list state (shuffled/repeat mode)
          playlist = serviceList;

          // The service's list object replaces the local one so its shuffle order and repeat mode
          // show. The adapter still points at the old object, so it is switched over too.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }

        // Completes a refresh that was waiting for the service: track 0 of the new list plays once
        // the bind arrives.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Both getters read the preferences first, so the indicators show the stored modes rather
      // than the service's.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; bindPending stays set until onStop.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Bound the same way as the audio service; once connected, the cache service loads its saved
      // state from the fixed file name.
      ServiceBinder serviceBinder = (ServiceBinder)service;
      cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheServiceBound = true;

      cacheService.loadCache("Audio320334_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The cache service is gone, so its store is dropped with it.
      cacheStore = null;
    }
  };

  // blinker handles blinking the text view (turns on and off the view by setting invisible)

  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // blinkOn starts false, so the first tick hides the text and the next one shows it again.
      // Code that stops the blinker sets the view VISIBLE itself because it may stop while the
      // text is hidden.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Updates the seek bar and current time once, then reposts itself every 1000 ms while the
   * service is playing. The chain ends when playback stops or when onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      String time;

      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      // getPosition returns -1 when no position is known; then the time text shows "0:00".
      int progress = audioService.getPosition();

      if (progress != -1) {

        seekBar.setProgress(progress);

        time = TimeFormatter.format(progress);
      } else {
        seekBar.setProgress(progress);

        time = "0:00";
      }

      setCurrentTime(time);

      // The chain only continues while playing; updateSeekBarState starts it again on the next
      // Playing state.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * builds a string for the given item, used for sharing
   * @param item AudioItem
   * @return display text
   */

  private String buildNowPlayingText(AudioItem item) {
    // For title "Song", no album, artist "Band", year "1999" and a url U, the result is "Song
    // (Band, 1999) U", passed through the listening_to format. Without a title only the url is
    // used; a null item gives an empty string to the format.
    String nowPlaying = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // Each part is preceded by ", " only if an earlier part was added, so no separator leads
        // or trails inside the parentheses.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;
          }

          if (hasArtist) {
            if (hasAlbum) {
              title += ", ";
            }

            title += artist;
          }

          if (hasYear) {
            if (hasAlbum || hasArtist) {
              title += ", ";
            }

            title += year;
          }

          title += ")";
        }

        nowPlaying = title;

        // With a title the url is added only if hasUrl says so; without a title any non-empty url
        // is used.
        if (item.hasUrl()) {
          if (nowPlaying.length() > 0) {
            // add a space if title is not empty
            nowPlaying += " ";
          }

          nowPlaying += item.url;
        }
      } else {
        if ((item.url != null) && (item.url.length() > 0)) {
          nowPlaying = item.url;
        }
      }
    }

    return getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.listening_to, nowPlaying);
  }

  /**
   * type is the context-menu code: 1 ringtone, 2 notification sound, 3 alarm. requestCode and
   * pendingIndex are stored first so the permission result can finish the request.
   */
  private void setAsWithPermission(int type, int index) {
    requestCode = type;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the user confirms first. OK requests the permission with the
      // stored code; Cancel or dismissing the dialog clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio320334.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
              break;
            default:
              requestCode = -1;
              pendingIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            requestCode = -1;
            pendingIndex = -1;
          }
        });
      } else {
        // The request code equals the menu code, so onRequestPermissionsResult can map it to a
        // ringtone type with the same switch.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Converts the menu code to the ringtone type that setAudioAs and getTypeName expect: 1 to
      // 1, 2 to 2, and 3 to 4. Any other code sets nothing.
      switch (type) {
      case 1:
        setAudioAs(index, 1);
        break;
      case 2:
        setAudioAs(index, 2);
        break;
      case 3:
        setAudioAs(index, 4);
        break;
      }

      // With the permission already granted the request is done at once, so nothing stays pending.
      requestCode = -1;
      pendingIndex = -1;
    }
  }

  /**
   * starts playing the clicked list item
   * @param position list position
   */

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as -1 for a row no longer bound, are ignored. Otherwise playTrack
    // plays the row and hands the playlist to the service.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * fills the context menu for a list item
   * @param menu context menu
   * @param position list position
   */

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // The group id encodes the action and the item id the list position; onContextItemSelected
    // reads both back. An invalid position leaves the menu empty.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only when the device reports a phone radio; setAudioAs
      // checks this again.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * get activity title for Google Analytics
   */

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.Audio320334_activity_title);
  }

  /**
   * get activity type (Web, Video, Audio, etc.) for Google Analytics
   */

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.fenvivo.nisasabyanyahabibalqolbi.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper with the key "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * called when a sub-activity exits
   */

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    // Back from the write-settings screen: canWriteSettings is queried directly and the result
    // code is not used. If writing is now allowed, the stored request starts again through
    // setAsWithPermission, which then checks storage permission.
    if (requestCode == WRITE_SYSTEM_SETTINGS_CODE) {
      // if the app has permission to write settings, continue setting the pending audio item
      if (canWriteSettings()) {
        // Both values must still be set; a cleared request is not resumed.
        if ((this.requestCode != -1) && (pendingIndex != -1)) {
          setAsWithPermission(this.requestCode, this.pendingIndex);
        }
      } else {
        this.requestCode = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * called on back/up button click (sub-activities) or back/home button click (top-level activities)
   */

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * called when the user clicks a view on the Activity (Button, CheckBox, ListItem, etc)
   * @param view View that was clicked
   */

  @Override
  public void onClick(View view) {
    // Each branch returns when it acts. The play, pause and stop branches do nothing until the
    // service is bound.
    if (view == null) {
      return;
    }

    int id = view.getId();

    if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.play) {
      if (audioService != null) {
        // The whole list goes to the service with autoplay untouched, and the track to start is
        // sent in the play intent.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a playlist, index 0 is sent.
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        return;
      }
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return;
      }
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return;
      }
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.prev) {
      // When the service is playing this list, the service moves to the previous track. Otherwise
      // only the local list's current index moves and the rows redraw, and nothing starts playing.
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {

          playlist.previous();

          RecyclerView.Adapter adapter = recycler.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      return;
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {

          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recycler.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      return;
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes, and each change shows a toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.audio_shuffle_is_off));
      }

      return;
    } else if (id == com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.repeat_is_off));
        break;
      }

      return;
    }
  }

  /**
   * called when a context menu item is selected
   */

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the list position stored by onCreateContextMenu. Group ids choose the action:
    // 6 info, 1 to 3 set as sound, 4 share, 11 and 12 download, 13 cancel download, 19 delete, 14
    // and 15 play, 16 pause, 17 stop, 18 rewind.
    int position = item.getItemId();

    if (position != -1) {
      Intent intent;

      switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(position);
          if (infoItem != null) {
            infoItem.type.isLive();
            // The item is parked in pendingItem; showDialog then runs onPrepareDialog, which
            // starts the lookup for it.
            pendingItem = infoItem;
            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
          }
        }

        return true;
      // Each set-as entry needs write-settings access first. Without it, requestSettingsPermission
      // stores the request and onActivityResult resumes it.
      case 1:
        if (!ringtoneEnabled) {
          return true;
        }

        if (canWriteSettings()) {
          setAsWithPermission(1, position);
          return true;
        } else {
          // request settings permission
          requestSettingsPermission(1, position);
          return true;
        }
      case 2:
        if (!notificationEnabled) {
          return true;
        }

        if (canWriteSettings()) {
          setAsWithPermission(2, position);
          return true;
        } else {
          // request settings permission
          requestSettingsPermission(2, position);
          return true;
        }
      case 3:
        if (!alarmEnabled) {
          return true;
        }

        if (canWriteSettings()) {
          setAsWithPermission(3, position);
          return true;
        } else {
          // request settings permission
          requestSettingsPermission(3, position);
          return true;
        }
      // The share text is built from the selected row, not from what the service is playing.
      case 4:
        if (!shareEnabled) {
          return true;
        }

        intent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            String nowPlaying = buildNowPlayingText(audioItem);

            // An empty text falls back to the listening_to format with the app name.
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          } else {
            Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }

        return true;
      // Groups 11 and 12 differ only in autoplay: the third downloadAudio argument and the
      // AUTOPLAY extra are true for 11 and false for 12. Live items and items that are not
      // cacheable are skipped.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadAudio(audioItem.url, false, true);
            } else {
              // Without a bound cache service, the download is requested by starting
              // AudioCacheService with the DOWNLOAD action and the url.
              intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }

        return true;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadAudio(audioItem.url, false, false);
            } else {
              intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        return true;
      // Cancelling needs the bound cache service; there is no intent fallback for it.
      case 13:
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
        }

        return true;
      // Delete works whether or not the cache service is bound, using the DELETE action intent as
      // the fallback.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteAudio(audioItem.url);
            } else {
              intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
        }

        return true;
      // Both play groups go through playTrack, which also sets the list's current index.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the row is the current track of the list the service holds;
      // for any other row they do nothing.
      case 16:
        if ((audioService != null) && (playlist != null)) {
          boolean isSameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

          if (isSameList) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      case 17:
        if ((audioService != null) && (playlist != null)) {
          boolean isSameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

          if (isSameList) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      // Rewind: if the row is the service's current track, the service seeks to 0. The cached
      // progress for the url is reset whenever the cache service is bound, and the rows redraw
      // only after one of these changes.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean isSameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

          boolean updated = false;

          if (isSameList) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
            }

            updated = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
              updated = true;
            }
          }

          if (updated) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * called once when this Activity is first displayed after launch
   * @param icicle Bundle with previous Bundle, if any
   */

  @Override
  public void onCreate(final Bundle icicle) {
    // super.onCreate runs first because the views looked up below must already be in the layout.
    super.onCreate(icicle);

    setToolbarTitle(com.fenvivo.nisasabyanyahabibalqolbi.R.string.Audio320334_activity_title);

    // Inflates the player controls. With NO_ID the inflated root keeps the id its own layout gives
    // it, instead of taking a new id from the stub.
    ViewStub stub = (ViewStub)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.fenvivo.nisasabyanyahabibalqolbi.R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control is optional; a missing button is skipped rather than wired.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    button = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.prev);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.next);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must provide the recycler. Unlike the buttons it is used without a null check.
    recycler = (RecyclerView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.recycler);

    // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // Kept across onCreate calls on the same object; only the -1 value triggers a lookup.
    if (appId == -1) {
      appId = AppInfo.getAppNameId(this);
    }

    // These locals shadow the fields and feed the max-age choice of the playlist load below.
    boolean showingTrackInfo = false;
    boolean gettingTrackInfo = false;

    // Restores the info dialog state, the status text and the refresh flags written by
    // onSaveInstanceState.
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = icicle.getString(LAST_BAD_HTML);
      // A restored pendingItem means a lookup was running when the activity was recreated.
      pendingItem = (AudioItem)icicle.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.infoTitle = icicle.getString(TRACK_INFO_TITLE);
      this.infoAlbum = icicle.getString(TRACK_INFO_ALBUM);
      this.infoArtist = icicle.getString(TRACK_INFO_ARTIST);
      this.infoYear = icicle.getString(TRACK_INFO_YEAR);
      this.infoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
      this.infoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
      this.infoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = icicle.getString(STATUS_TEXT);

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // A refresh animation wanted before recreation is replayed once the menu is built.
      startProgressWhenReady = icicle.getBoolean(START_PROGRESS_WHEN_READY);
      needRefresh = icicle.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    refreshPending = false;

    // load the playlist from a JSON file
    // PlaylistManager will expand the playlist, if necessary

    if (!Audio320334_PlaylistManager.isLoadingOrExpanding(this)) {
      // The manager is idle. An expandable playlist is loaded from the saved file with a maximum
      // age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms, or 0 while the info dialog is open or being
      // fetched. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio320334_track_types, R.array.Audio320334_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        // if showingTrackInfo or gettingTrackInfo is set, then don't need to check for update again

        startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
      } else {
        // create a playlist from resource arrays
        // none of the files in the playlist need to be expanded (they are all local items)

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id is also used by expandPlaylist, so both ways of building the list produce the
        // same playlist id.
        expander.playlistId = "Audio320334/playlist_751157_495624_320334";

        // The four resource arrays give each track's file, title, description and type by matching
        // position; modes come from the preferences.
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio320334_track_files, R.array.Audio320334_track_titles, R.array.Audio320334_track_descriptions, R.array.Audio320334_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();

        // Built in memory with no manager round trip, so refreshList can attach the adapter at
        // once.
        playlist = resourceExpander.build();

        refreshList();
      }
    } else {
      // The manager is already busy, for example when it started before a recreation. Only a fresh
      // start needs the expandable flags computed; a restart keeps the restored ones.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio320334_track_types, R.array.Audio320334_track_files);
        needRefresh = playlistExpandable;
      }

      // Keeps the refresh spinner going while an expansion from before is still running.
      if (Audio320334_PlaylistManager.isExpanding(this)) {
        updateRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    com.fenvivo.nisasabyanyahabibalqolbi.AdHelper.loadAd(this, (LinearLayout)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyThemeColor take colors from the toolbar theme until onToolbarSwatchReady
    // supplies a vibrant color.
    applyThemeColor(-1);
  }

  /**
   * called the first time each Dialog is created
   *
   * @param id int dialog ID passed to showDialog()
   */

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {

    // Built once with infoView as its content. OK and cancel both clear showingTrackInfo, so the
    // dialog is not reopened after recreation.
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      infoView = inflater.inflate(com.fenvivo.nisasabyanyahabibalqolbi.R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

    // Indeterminate progress shown while track info is fetched; the fetch starts in
    // onPrepareDialog.
    case DIALOG_WAITING_FOR_TRACK_INFO:
      dialog = new ProgressDialog(this);
      ((ProgressDialog)dialog).setMessage(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.getting_track_info));
      ((ProgressDialog)dialog).setIndeterminate(true);
      ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          // Cancelling stops the running task and removes the dialog, so the next showDialog
          // builds it again.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
          }
        }
      });

      break;
    default:
      return super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * called the first time the options menu is shown
   * @param menu
   * @return true to display the menu
   */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is forced onto the action bar or removed, and the refresh item is kept only while
    // needRefresh is true.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.fenvivo.nisasabyanyahabibalqolbi.R.menu.audio_list_options_menu, menu);

    if (shareInMenu) {
      // always show the Share button
      MenuItem shareButton = menu.findItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.share);

      if (shareButton != null) {
        shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareButton != null) {
          shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareButton.setIcon(com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.share);
    }

    // refreshItem is kept so updateRefreshAnimation and stopRefreshAnimation can expand and
    // collapse its action view.
    if (needRefresh) {
      refreshItem = menu.findItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.refresh);

      if (startProgressWhenReady) {
        // activity was restarted but view was destroyed when activity was stopped. start the progress animation when the view is created
        updateRefreshAnimation();
      }
    } else {
      // Without a refresh item, the animation methods only change startProgressWhenReady.
      refreshItem = null;
      menu.removeItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * called after loadDelayedContent is called
   */

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Ads load twice: in onCreate and again here, once the base class reports delayed content is
    // ready.
    com.fenvivo.nisasabyanyahabibalqolbi.AdHelper.loadAd(this, (LinearLayout)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Service unbinding and receiver cleanup happen in onStop. Here only the lookup task and the
    // remaining references are released.
    super.onDestroy();

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;
  }

  /**
   * called when a menu item in the options menu is selected
   * @param item
   * @return true to consume; false to allow default menu processing
   */

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Entries that leave consumed false are also passed to the base class's onOptionsItemSelected.
    boolean consumed = false;

    switch (item.getItemId()) {
    // Scrolls to the current track when the list has one; otherwise shows a toast.
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.goto_current_track:
      if (playlist != null && playlist.getCurrentItem() != null) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      consumed = true;
      break;
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.stop:
      if (audioService != null) {

        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      consumed = true;
      break;
    // The scroll index is saved before expanding, so refreshList can return to it when the
    // expanded list arrives.
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.refresh:
      saveListIndex();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      consumed = true;
      break;
    // The shuffle entries leave consumed false, so the base class also receives them.
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      break;
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      break;
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      break;
    // Shares what is playing. The service's text is preferred when it is prepared; if not, the
    // current row of the list is used, and the app name is the final fallback.
    case com.fenvivo.nisasabyanyahabibalqolbi.R.id.share:
      // compose intent to click Share button on top-level menu

      String track = "";

      // The service's text is used unless it is empty or the no_track placeholder. The current
      // item's url is added after a space, as in buildNowPlayingText.
      if ((audioService != null) && audioService.isPrepared()) {
        String nowPlaying = audioService.getNowPlayingText();

        if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.no_track))) {
          track = getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.listening_to, nowPlaying);
        }

        AudioItem currentItem = audioService.getCurrentItem();

        if ((currentItem != null) && currentItem.hasUrl()) {
          // add url from audio item
          if (track.length() > 0) {
            track += " ";
          }
          track += currentItem.url;
        }
      } else {
        // use audio item text as fallback
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Here the service isn't prepared, so the text comes from the list's current item, which
          // buildNowPlayingText wraps in listening_to.
          track = buildNowPlayingText(playlist.getCurrentItem());
        }
      }

      // Example: nothing playing and no current index gives "listening to" with the app name, in
      // the localized format.
      if (track.length() == 0) {
        track = getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.listening_to, AppInfo.getAppName(this, appId));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, track);
      startActivity(intent);

      consumed = true;
      break;
    }

    if (!consumed) {
      if (super.onOptionsItemSelected(item)) {
        consumed = true;
      }
    }

    return consumed;

  }

  /**
   * called when the activity pauses
   */

  @Override
  protected void onPause() {
    // Saving the list index here means refreshList can restore the scroll position after the
    // activity is recreated or reloaded.
    super.onPause();

    saveListIndex();

    retainingInstance = false;
  }

  /**
   * called when a Dialog is shown with showDialog()
   *
   * @param id int dialog ID passed to showDialog()
   * @param dialog the Dialog
   */

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog. The info dialog is refreshed from the fields, and the waiting
    // dialog starts a new lookup for pendingItem.
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case DIALOG_TRACK_INFO:
      updateTrackInfoViews();
      break;
    case DIALOG_WAITING_FOR_TRACK_INFO:

      final AudioItem item = pendingItem;

      // Nothing to look up; ErrorRunnable is posted to the handler.
      if (item == null) {
        if (handler != null) {
          handler.post(new ErrorRunnable(this));
        }
        break;
      }

      // isNewBadHtml returns false for a null url as well as for lastBadHtml, so either case shows
      // empty info at once without starting a task.
      if (item.type.isLive()) {
        if (!isNewBadHtml(item.url)) {
          // if this stream has already caused problems, don't start a task to retrieve info
          showTrackInfo(item, TrackMetadata.emptyInfo());
          return;
        }

        pendingItem = item;

        // Live streams use the metadata task, which reports through ResultCallback; infoTask keeps
        // a reference to it for cancelling.
        CallbackHolder metadataTask = new CallbackHolder(new ResultCallback(this, item));
        infoTask = metadataTask;
        metadataTask.execute(item.url);
      } else {
        pendingItem = item;

        TrackInfoListener listener = new TrackInfoHandler(this, item);

        // Non-live items read tags either from a bundled asset through a file descriptor or from
        // the url, and both report to the same TrackInfoHandler.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;

          try {
            String path;

            // The asset path is prefixed with the playlist folder when there is one. For folder
            // "audio" and url "a.mp3" it is "audio/a.mp3"; an empty or null folder leaves the url
            // unchanged.
            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
              path = playlist.folder + "/" + item.url;
            } else {
              path = item.url;
            }

            // openFd throws IOException when the asset can't be opened as a descriptor.
            assetTask.execute(getAssets().openFd(path));
          } catch (IOException e) {
            e.printStackTrace();

            // The lookup is abandoned: the task and item are cleared, and FallbackRunnable is
            // posted for the item.
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
              handler.post(new FallbackRunnable(this, item));
            }
          }
        } else {
          // Any other item is read from its url by StreamInfoTask.
          StreamInfoTask streamTask = new StreamInfoTask(listener);
          infoTask = streamTask;
          streamTask.execute(item.url);
        }
      }

      break;
    }
  }

  /** Fills the track info view (dialog 2) from the fields, when that view exists. */
  void updateTrackInfoViews() {
    // Runs only while the dialog is open and its view exists, so calls made at other times do
    // nothing.
    if (!showingTrackInfo) {
      return;
    }

    if (infoView == null) {
      return;
    }

    TextView textView;

    // An empty or null title shows the track_has_no_title text instead.
    textView = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.title_text);
    if (textView != null) {
      textView.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.track_has_no_title)));
    }

    // artist

    View artistHeading = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.artist_heading);
    View artistLine = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.artist_line);
    TextView artistText = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.artist_text);

    // Artist, album, year, the infoShoutcast text and description use the same rule: heading,
    // divider and text are shown for a non-empty value and set GONE otherwise, so empty sections
    // take no space.
    if ((infoArtist != null) && (infoArtist.length() > 0)) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null) {
        artistText.setText(infoArtist);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }

    // album

    View albumHeading = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.album_heading);
    View albumLine = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.album_line);
    TextView albumText = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.album_text);

    // Album follows the same show-or-hide rule as artist.
    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.VISIBLE);
      }
      if (albumText != null) {
        albumText.setText(infoAlbum);
        albumText.setVisibility(View.VISIBLE);
      }
    } else {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.GONE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.GONE);
      }
      if (albumText != null) {
        albumText.setVisibility(View.GONE);
      }
    }

    // year

    View yearHeading = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.year_heading);
    View yearLine = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.year_line);
    TextView yearText = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.year_text);

    // Year follows the same show-or-hide rule.
    if ((infoYear != null) && (infoYear.length() > 0)) {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.VISIBLE);
      }
      if (yearText != null) {
        yearText.setText(infoYear);
        yearText.setVisibility(View.VISIBLE);
      }
    } else {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.GONE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.GONE);
      }
      if (yearText != null) {
        yearText.setVisibility(View.GONE);
      }
    }

    // shoutcast

    View shoutcastHeading = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.shoutcast_heading);
    View shoutcastLine = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.shoutcast_line);
    TextView shoutcastText = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.shoutcast_text);

    // Holds the listener and bitrate lines from showTrackInfo; it is empty for non-live tracks, so
    // the section is hidden for them.
    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (shoutcastText != null) {
        shoutcastText.setText(infoShoutcast);
        shoutcastText.setVisibility(View.VISIBLE);
      }
    } else {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.GONE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.GONE);
      }
      if (shoutcastText != null) {
        shoutcastText.setVisibility(View.GONE);
      }
    }

    // description

    View descriptionHeading = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.description_heading);
    View descriptionLine = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.description_line);
    TextView descriptionText = (TextView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.description_text);

    // Only the description section restores the scroll offset, because it is the one likely to
    // overflow.
    if ((infoDescription != null) && (infoDescription.length() > 0)) {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.VISIBLE);
      }
      if (descriptionText != null) {
        descriptionText.setText(infoDescription);
        descriptionText.setVisibility(View.VISIBLE);

        // scroll the scroll view to the saved location when showing the description

        final ScrollView scrollView = (ScrollView)infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.scrollview);

        // The scroll is posted so it runs after layout, and it reads infoScrollY when it runs
        // rather than when it is posted.
        if (scrollView != null) {
          scrollView.post(new Runnable() {
            @Override
            public void run() {
              scrollView.scrollTo(0, infoScrollY);
            }
          });
        }
      }
    } else {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.GONE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.GONE);
      }
      if (descriptionText != null) {
        descriptionText.setVisibility(View.GONE);
      }
    }

  }

  /** Ends the track info lookup: the running task and the pending item are cleared. */
  void resetTrackInfo() {
    // Setting both to null marks the lookup as finished, so onSaveInstanceState stops saving
    // pendingItem.
    infoTask = null;
    pendingItem = null;
  }

  /** The track info dialog opens scrolled to the top. */
  void prepareTrackInfoDialog() {
    // Resets the scroll that updateTrackInfoViews restores.
    infoScrollY = 0;
  }

  /**
   * called before the options menu is shown
   * @param menu
   * @return true to continue
   */

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // update checked items before showing the menu

    MenuItem item;
    // Marks the submenu entries that match the current modes; both modes are read from the
    // preferences first.
    MenuItem subItem;
    SubMenu subMenu;

    item = menu.findItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.shuffle_mode);

    if (item != null) {
      subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();

        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        subItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? com.fenvivo.nisasabyanyahabibalqolbi.R.id.shuffle_mode_off : com.fenvivo.nisasabyanyahabibalqolbi.R.id.shuffle_mode_on);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode);

    if (item != null) {
      subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at the off entry, so a mode not listed in the switch shows as off.
        int repeatModeItemId = com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_off;

        switch (repeatMode) {
        case OFF:
          repeatModeItemId = com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          repeatModeItemId = com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatModeItemId = com.fenvivo.nisasabyanyahabibalqolbi.R.id.repeat_mode_all;
          break;
        }

        subItem = subMenu.findItem(repeatModeItemId);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The codes are the menu codes given by setAsWithPermission and map to ringtone types 1, 2 and
    // 4. The stored pendingIndex supplies the row.
    switch (requestCode) {
    case 1:
      // An empty grantResults array, as for an interrupted request, counts as a refusal and
      // nothing is set.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared whatever the outcome, including for codes handed to the base
    // class.
    this.requestCode = -1;
    pendingIndex = -1;
  }

  /**
   * called after stop when the activity is started again
   */

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are checked again. EXPANDED means the manager expanded the list
    // while the activity was stopped, so it is expanded again; SAVED reloads the file with a
    // one-day maximum age. Other statuses do nothing.
    if (playlistExpandable) {
      com.fenvivo.nisasabyanyahabibalqolbi.AdHelper.refresh();

      PlaylistStatus playlistStatus = Audio320334_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        // if a playlist has expanded while this activity was stopped, then expand again
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // reload the saved playlist
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Recorded for the rest of the activity; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only while a lookup is running; onCreate treats its presence as "getting track info".
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }

    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is open. Otherwise the key is
    // not written and onCreate reads the default 0.
    if (showingTrackInfo && (infoView != null)) {
      View scrollView = infoView.findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
      }
    }

    // The info text is saved even when the dialog is closed, so reopening it after recreation
    // shows the same content.
    outState.putString(TRACK_INFO_TITLE, infoTitle);
    outState.putString(TRACK_INFO_ALBUM, infoAlbum);
    outState.putString(TRACK_INFO_ARTIST, infoArtist);
    outState.putString(TRACK_INFO_YEAR, infoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);

    // Keeps the refresh state, so the spinner and the refresh item come back after recreation.
    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start, so a change made elsewhere takes effect here.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds at most once per start-stop cycle. BIND_AUTO_CREATE creates the service if it is not
    // running, and audioConnection receives it.
    if (!serviceBound && !bindPending) {
      bindPending = true;

      // start service if it's not already started

      Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if the field is null; onStop unregisters it and clears the
    // field, so each start registers a fresh one.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter(
        "com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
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

    // Receives SetRingtoneService results, both success and error.
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
        "com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // Receives the playlist manager's load, save, expand and error results;
    // PlaylistManagerReceiver is where the loaded list replaces the displayed one.
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
        "com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Run before the bind completes, this usually finds no service and disables the seek bar.
    // onServiceConnected calls it again.
    updateSeekBarState();
  }

  @Override
  protected void onStop() {
    // A playlist that can be expanded is saved on stop unless the manager is already saving or
    // expanding it.
    super.onStop();

    // save playlist

    if (playlistExpandable && !Audio320334_PlaylistManager.isSavingOrExpanding(this)) {
      // playlist is expandable but not saved
      savePlaylist();
    }

    // A cancelled sync task skips its redraw in onPostExecute.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // An established connection and a bind that has not connected yet are both unbound here.
    if (serviceBound || bindPending) {
      // Unbinds whether the connection was established or only requested, and resets both flags so
      // the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }

    // Unregistered here to match registration in onStart; the fields are cleared so onStart
    // creates new receivers.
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

    // Clearing seekBar ends the progressUpdater loop. The views are found again the next time they
    // are needed.
    titleView = null;
    seekBar = null;

    // The menu item's action view is collapsed and any deferred start is cancelled.
    stopRefreshAnimation();
  }

  /**
   * called with toolbar colors so view can set theme
   *
   * @param vibrantColor  vibrant or muted color
   * @param vibrantBodyTextColor   text color to contrast with color
   */

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int vibrantBodyTextColor) {
    // -1 means no vibrant color was found; the control bar's background is then left alone. The
    // text color is applied either way.
    if (vibrantColor != -1) {
      // vibrant colors

      toolbarColor = vibrantColor;

      // The id of the controls stub is used here to find the inflated player layout.
      LinearLayout playerLayout = (LinearLayout)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.music_controls);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(toolbarColor);
      }
    }

    // A text color of -1 makes applyThemeColor fall back to the toolbar theme.
    applyThemeColor(vibrantBodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Gives the base class the layout to inflate.
    setContentView(com.fenvivo.nisasabyanyahabibalqolbi.R.layout.audio_main);
  }

  /**
   * event name used for analytics
   */

  private static String getEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * helper function for getting preferences for this activity
   */

  private SharedPreferences getPrefs() {
    // Opens the named file in MODE_PRIVATE, so only this app can read the stored modes.
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
    return prefs;
  }

  /**
   * whether the user has permission to edit system settings (ringtone, notification sound, alarm sound)
   * @return true if settings are editable
   */

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; on older versions this reports true without
    // asking.
    boolean writable = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      writable = android.provider.Settings.System.canWrite(this);
    }

    return writable;
  }

  /**
   * whether the given url has a cached file on disk
   */

  private boolean isCached(String url) {
    // True only when the cache service is bound, the url is non-empty and the cache service's file
    // for it exists on disk.
    return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * applies themeColor to icons and text
   * @param vibrantBodyTextColor may inherit from theme or be themeColor or a contrast color
   */

  private void applyThemeColor(int vibrantBodyTextColor) {
    // set the colors for Prev and Next button and other colored views in UI

    if (vibrantBodyTextColor == -1) {
      // no color passed - get theme attrs from context
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      // A theme attribute id of 0 means toolbar_theme didn't resolve, and activeColor keeps its
      // previous value.
      if (toolbarThemeId != 0) {
        Context toolbarContext = ThemeUtils.resolveTheme(this, toolbarThemeId);
        activeColor = ThemeUtils.getTextColor(toolbarContext);
      }
    } else {
      // use vibrant color from Toolbar
      activeColor = vibrantBodyTextColor;
    }

    // The inactive color equals the active one unless the toolbar theme can supply one derived
    // from activeColor.
    inactiveColor = activeColor;

    // set inactiveColor to default theme toolbar color
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      Context toolbarContext = ThemeUtils.resolveTheme(this, toolbarThemeId);
      inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
    }

    ImageView imageView;

    // Play, pause, prev, next and the time and title texts get the active color.
    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    textView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.track_title);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.time_current);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.prev);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.next);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Both mode indicators start with the inactive color; updateShuffleIndicator and
    // updateRepeatIndicator recolor them to match the current mode.
    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.time_total);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * gets the saved repeat mode, or if none, the playlist value, or if none, the service value, or default
   *
   * @return RepeatMode saved state
   */

  private Playlist.RepeatMode getRepeatMode() {
    // The preferences win: the stored name, or OFF's name when none is stored, goes through
    // valueOf, which throws IllegalArgumentException for a name that isn't a constant. The
    // playlist, then the service, is consulted only when prefs is null.
    SharedPreferences prefs = getPrefs();

    Playlist.RepeatMode mode = null;

    if (prefs != null) {
      String repeatMode = prefs.getString(USER_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatMode);
    }

    // Reached only when prefs is null.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * gets the saved shuffle mode, or if none, the playlist value, or if none, the service value, or default
   *
   * @return ShuffleMode saved state
   */

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode: the stored name, or SEQUENTIAL when none is stored, then the
    // playlist, the service and the default.
    SharedPreferences prefs = getPrefs();

    Playlist.ShuffleMode mode = null;

    if (prefs != null) {
      String playlistMode = prefs.getString(USER_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

      mode = Playlist.ShuffleMode.valueOf(playlistMode);
    }

    // Reached only when prefs is null.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Decides whether ringtones can be offered: a device reporting PHONE_TYPE_NONE gets no ringtone
   * entry, and setAudioAs refuses type 1 on it.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    // If the telephony service isn't available, the device is treated as having a radio.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * checks the url against lastBadHtml, the source that last failed to give info
   * @param html stream url
   * @return true if the url is set and differs from lastBadHtml
   */

  private boolean isNewBadHtml(String html) {
    // A null url also counts as not new, so callers treat it like the known bad source.
    if ((html == null) || html.equals(lastBadHtml)) {
      return false;
    }

    return true;
  }

  /**
   * returns the name for a received ringtone type for the UI
   * @param ringtoneType ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound
   * @return ringtone, notification sound, or alarm sound string (localized)
   */

  private String getTypeName(int ringtoneType) {
    // Maps ringtone types, not menu codes: 1 ringtone, 2 notification sound, 4 alarm sound. Menu
    // code 3 must be converted to 4 before reaching here.
    int stringId;

    switch (ringtoneType) {
    case 2:
      stringId = com.fenvivo.nisasabyanyahabibalqolbi.R.string.notification_sound;
      break;
    case 4:
      stringId = com.fenvivo.nisasabyanyahabibalqolbi.R.string.alarm_sound;
      break;
    case 1:
      stringId = com.fenvivo.nisasabyanyahabibalqolbi.R.string.ringtone;
      break;
    // Any other type throws IllegalArgumentException, so callers pass only the converted types.
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * Asks the playlist manager to expand and then save the playlist. The result comes back as a
   * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320334_PlaylistManager.class);

    // An empty playlist with the same id and current modes is given to the manager first, so it
    // knows which playlist it is expanding and with which modes.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio320334/playlist_751157_495624_320334";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio320334_PlaylistManager.setCurrentPlaylist(expander.build());

    // The manager gets the same four resource arrays that onCreate uses for the local build.
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320334_track_files);
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320334_track_titles);
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320334_track_descriptions);
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320334_track_types);
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // SAVE_AFTER_EXPANDING makes the manager write the result to PLAYLIST_FILENAME, so the
    // PLAYLIST_EXPANDED handler doesn't call savePlaylist.
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Starts the spinner now, or defers it until the menu exists.
    updateRefreshAnimation();
  }

  /**
   * True only when both sides exist and the service's list passes isSameAs with this one, so it
   * does not require the same object. It filters service broadcasts and decides whether prev and
   * next go to the service.
   */
  private boolean isPlaylistPlaying() {
    // returns true if the Activity is playing the same playlist as the Service
    if (audioService == null) {
      return false;
    }

    if (playlist == null) {
      return false;
    }

    // A null service list is passed to isSameAs as it is.
    Playlist servicePlaylist = audioService.getPlaylist();

    return playlist.isSameAs(servicePlaylist);
  }

  /**
   * refresh the activity recycler list from the current playlist (services/player-related state should be set up before calling)
   */

  private void refreshList() {
    // Shows the current playlist, scrolls to the saved position, and finishes a pending refresh.
    if (recycler == null) {
      return;
    }

    // The adapter is created once, with this activity as click and context-menu listener. Later
    // calls only swap its playlist.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.fenvivo.nisasabyanyahabibalqolbi.R.layout.audio_list_row_audio320334));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // scroll to saved position

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    // Restores the first completely visible row saved by saveListIndex; 0 when none was saved.
    if (preferences != null) {
      int index = preferences.getInt(LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // A pending refresh plays track 0 only if the service is stopped, or paused on a different
    // list. If the service isn't bound yet, the flag stays set and onServiceConnected finishes it.
    if (refreshPending && (playlist != null)) {
      if (audioService != null) {
        // if the service is stopped, or paused on another playlist, play the new playlist right away

        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }

        refreshPending = false;
      }
    }
  }

  /**
   * hands a newly loaded playlist to the service, carrying over the service's current track and playback state
   * @param newPlaylist loaded playlist
   */

  private void syncWithService(Playlist newPlaylist) {
    // Gives the service the new list while keeping its place. When the service's list differs from
    // both the displayed list and the new one, the service is left alone and keeps its own list.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }

    // At both call sites playlist has already been replaced by newPlaylist, so the matches test
    // below compares the service's list with the new one.
    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      // Called only when the service has a list, before the lists are compared.
      Playlist.reset();

      if (!servicePlaylist.matches(playlist)) {
        // A different playlist is playing; it is not replaced.
        if (!servicePlaylist.isSameAs(newPlaylist)) {
          return;
        }

        // The service's current index is kept unless it is -1 or points at a different item than
        // the service is playing. In that case the item is searched for in the new list, first by
        // item and then by url.
        int index = servicePlaylist.getCurrentIndex();

        if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            // Example: the service's index is -1 and its current item sits at position 5 of the
            // new list, so the new list's index becomes 5. If the item isn't found, the index
            // stays -1 and is not applied.
            index = newPlaylist.indexOf(currentItem);

            if (index == -1) {
              index = newPlaylist.indexOfUrl(currentItem.url);
            }
          } else {
            index = -1;
          }
        }

        // An invalid index, such as -1, leaves the new list's current index as it is.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }

      // Copies the service's playback state onto the new list, so it shows playing or paused the
      // same way.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }

    // startIndex 0 matches the other places that hand the service a list.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * puts the shuffle mode in the displayed playlist and in the service's playlist, and saves it in user settings
   * @param newShuffleMode new shuffle mode: ShuffleMode.SEQUENTIAL or ShuffleMode.SHUFFLE
   * @param toastMessage optional text to toast if the user is interacting with the activity manually
   */

  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
    // Only SHUFFLE reorders the list; SEQUENTIAL only stores the mode on it. The rows redraw to
    // show the new order.
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;

      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      // recycler must already exist whenever playlist is set, which holds once onCreate has run.
      if (recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
    }

    Playlist servicePlaylist = null;

    // The service's list gets the same mode, and it is shuffled as well unless its content matches
    // the displayed list, which was shuffled above.
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;

      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // only shuffle the service list if it was not just shuffled as the displayed list

        boolean shuffle = true;

        // With no displayed list, the service's list is always shuffled.
        if (playlist != null) {
          shuffle = !servicePlaylist.isSameContent(playlist);
        }

        if (shuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(newShuffleMode);

    // persist to settings

    SharedPreferences prefs = getPrefs();

    // commit writes synchronously, so the next getShuffleMode call, such as in
    // onPrepareOptionsMenu, reads the new value.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(USER_PLAYLIST_MODE, newShuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * saves the first fully visible list position and the playlist state
   */

  private void saveListIndex() {
    // Example: rows 3 to 9 visible with row 3 cut off stores 4. NO_POSITION, when no row is fully
    // visible, stores 0.
    int index = 0;

    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      // getPreferences is the activity's own file, separate from getPrefs, and refreshList reads
      // LIST_INDEX from it.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt(LIST_INDEX, index);

          // The player state and current track are stored only when there is a playlist; the
          // scroll index is stored either way.
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * asks user to allow WRITE_SETTINGS in order to set ringtone and notification sound
   * @param requestCode request code: ringtone, notification sound, or alarm sound
   * @param index request index that can be supplied again when recalling setAudioAs
   */

  private void requestSettingsPermission(final int requestCode, final int index) {
    // Stores the request before the dialog opens, so onActivityResult can resume it when the user
    // returns from the settings screen.
    this.requestCode = requestCode;
    this.pendingIndex = index;

    showConfirmDialog(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // launch write settings intent (app permissions list)
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // Opens the write-settings page for this app's package; the result comes back with
          // WRITE_SYSTEM_SETTINGS_CODE.
          intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
          startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_CODE);
          break;
        // Cancel, like dismissing the dialog, drops the stored request.
        default:
          Audio320334.this.requestCode = -1;
          Audio320334.this.pendingIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio320334.this.requestCode = -1;
        Audio320334.this.pendingIndex = -1;
      }
    });
  }

  /**
   * displays a confirmation dialog with a message
   * @param message message to display
   * @param onClickListener listener for both buttons
   * @param onCancelListener listener for cancel
   */

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
    // BUTTON_NEGATIVE in its which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
      .show();
  }

  /**
   * toasts the message, reusing a single Toast
   * @param message string to toast
   */

  private void showToast(String message) {
    // A null or empty message shows nothing.
    if ((message == null) || (message.length() == 0)) {
      return;
    }

    // Created once with an empty text; later calls only change the text and show it again.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast == null) {
      return;
    }

    toast.setText(message);

    toast.show();
  }

  /**
   * sets the ringtone for a track
   * @param index item index in arraylist
   * @param type ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound
   */

  private void setAudioAs(int index, int type) {
    // user must press Set as Ringtone button again when external storage is mounted

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Checks run in order: storage mounted, playlist present, index valid, item not live, and
      // phone radio present for ringtones. Each failure shows its own toast and stops.
      Toast.makeText(this, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;

    // An out-of-range index leaves audioItem null and gives the could-not-get-item toast.
    if (playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);
    }

    if (audioItem == null) {
      Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams can't become sounds; the toast names the type through getTypeName, for example
    // the alarm sound name for type 4.
    if (audioItem.type.isLive()) {
      Toast.makeText(this, getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
    // without one.
    if (!hasTelephony() && (type == 1)) {
      Toast.makeText(this, com.fenvivo.nisasabyanyahabibalqolbi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // SetRingtoneService does the work and reports back through broadcasts, which
    // SetRingtoneReceiver receives.
    Intent intent = new Intent(Audio320334.this, SetRingtoneService.class);
    intent.putExtra(AUDIO_ITEM, audioItem);
    intent.putExtra(AUDIO_FOLDER, playlist.folder);
    intent.putExtra(RINGTONE_TYPE, type);
    startService(intent);
  }

  /**
   * sets the indicator for the shuffle mode indicator/button
   */

  private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
    // Does nothing if the layout has no shuffle button.
    ImageButton button = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_shuffle);

    if (button == null) {
      return;
    }

    int color;

    // SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any other
    // value reset the icon and use the inactive color.
    switch (newShuffleMode) {
    case SEQUENTIAL:
      button.setImageDrawable(getResources().getDrawable(com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_shuffle_black_24dp));
      color = inactiveColor;
      break;
    case SHUFFLE:
      color = activeColor;
      break;
    default:
      button.setImageDrawable(getResources().getDrawable(com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_shuffle_black_24dp));
      color = inactiveColor;
      break;
    }

    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * sets the indicator for the repeat mode indicator/button
   */

  private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
    // Chooses the icon and tint for each repeat mode: OFF gets the plain icon in the inactive
    // color, ONE_TRACK the repeat-one icon in the active color.
    ImageView button = (ImageView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.indicator_repeat);

    if (button == null) {
      return;
    }

    int resId;
    int color;

    switch (newRepeatMode) {
    case OFF:
      resId = com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_repeat_black_24dp;
      color = inactiveColor;
      break;
    case ONE_TRACK:
      resId = com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_repeat_one_black_24dp;
      color = activeColor;
      break;
    // ALL_TRACKS sets its icon and tint here and returns, and the last setColorFilter call leaves
    // the active color in place.
    case ALL_TRACKS:
      resId = com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_repeat_black_24dp;
      button.setImageDrawable(getResources().getDrawable(resId));
      button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      return;
    default:
      resId = com.fenvivo.nisasabyanyahabibalqolbi.R.drawable.ic_repeat_black_24dp;
      color = inactiveColor;
      break;
    }

    button.setImageDrawable(getResources().getDrawable(resId));

    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * puts the repeat mode in the service, the displayed playlist and in user settings
   * @param newRepeatMode new repeat mode: RepeatMode.OFF, RepeatMode.ONE_TRACK, or RepeatMode.ALL_TRACKS
   * @param toastMessage optional text to toast if the user is interacting with the activity manually
   */

  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
    // Unlike setShuffleMode, the service is told directly through setRepeatMode instead of having
    // its list edited.
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    // The indicator changes even when there is no service or playlist, because the mode is still
    // stored in the preferences.
    updateRepeatIndicator(newRepeatMode);

    // save the repeat state

    SharedPreferences prefs = getPrefs();

    // Stored under USER_REPEAT_MODE in the named file, which getRepeatMode reads first.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(USER_REPEAT_MODE, newRepeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * starts the playlist manager to load the saved playlist
   * @param delayMillis max age of the saved file
   */

  private void startPlaylistLoad(long delayMillis) {
    // Asks the manager to load PLAYLIST_FILENAME. Success comes back as PLAYLIST_LOADED;
    // PLAYLIST_NOT_LOADED makes the receiver expand instead.
    Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.LOAD", null, this, Audio320334_PlaylistManager.class);

    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The delay is sent as the maximum age of the saved file: DateUtils.DAY_IN_MILLIS is
    // 86,400,000 ms, or 0 from onCreate while the info dialog is active.
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
    startService(intent);
  }

  /**
   * populates the Info dialog with the track info and shows it on UI thread. sets pendingItem and infoTask to null
   * @param item audio item
   * @param result track result
   */

  void showTrackInfo(final AudioItem item, final TrackMetadata result) {
    // May be called from a lookup task's thread. The task and item are cleared at once, and all
    // view and dialog work is posted to the UI thread.
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The waiting dialog is removed rather than dismissed, so it is rebuilt for the next
          // lookup.
          removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

          final String NEWLINE = System.getProperty("line.separator");

          // The empty result is recognized by reference, so it must be the same object that
          // TrackMetadata.emptyInfo returns.
          if ((result != null) && (result != TrackMetadata.emptyInfo())) {
            // Example: item title "Radio" and stream song "Tune" give "Radio", a blank line, then
            // "Tune". An empty song title leaves only "Radio".
            infoTitle = (result.getSongTitle().length() > 0) ? (item.title + NEWLINE + NEWLINE + result.getSongTitle()) : item.title;

            StringBuilder shoutcast = new StringBuilder();

            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast.append(getString(result.online != 0 ? com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_status_online : com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_status_offline));
            shoutcast.append(NEWLINE);
            shoutcast.append(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            shoutcast.append(NEWLINE);
            shoutcast.append(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_peak_listeners, result.peakListeners));
            shoutcast.append(NEWLINE);
            shoutcast.append(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_max_listeners, result.maxListeners));
            shoutcast.append(NEWLINE);
            shoutcast.append(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.metadata_bitrate, result.bitrate));

            infoShoutcast = shoutcast.toString();
          } else {
            infoTitle = item.title;
            infoShoutcast = "";
          }

          // Artist, album and year are emptied, so updateTrackInfoViews hides those sections; the
          // description comes from the item.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;

          infoScrollY = 0;

          // showingTrackInfo must be true before showDialog, because onPrepareDialog calls
          // updateTrackInfoViews, which returns early without it.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * Makes index the current track and starts it in the service. The item comes from the adapter,
   * so an index the adapter can't resolve stops after the local index moves.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // recycler must already exist; the adapter decides whether index resolves to an item.
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }

    if (item == null) {
      return;
    }

    // Without a bound service, only the local index and the row state change.
    if (audioService != null) {
      // set the new playlist; the track index is passed with the play intent
      audioService.setPlaylist(playlist);
      // startIndex 0 with autoplay off, so the track index in the play intent is the one that
      // decides where playback starts.
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", index); // index of the item

      startService(intent);

      // Clearing titleView makes the next updateSeekBarState set the title from the service again.
      titleView = null;

      // Binds with the same play intent if no connection exists yet; onServiceConnected then
      // finishes the setup. A bound service gets the seek bar refreshed now.
      if (!serviceBound) {
        // if service isn't bound, bind to it now
        bindPending = true;

        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBarState();
      }
    }
  }

  /**
   * updates the cache state of the playlist items
   */

  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio320334 activity;

    /**
     * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute knows
     * whether the rows need redrawing.
     */
    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      if ((playlist != null) && (activity.cacheService != null)) {
        // When isCacheEnabled is false, every cached flag in the list is cleared; when true, only
        // flags whose file is missing are cleared.
        boolean autoClearEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

        // With the audio service available, play states are also synced; without it, the loop
        // below only clears stale cached flags.
        if (activity.audioService != null) {

          // Only when the service holds this list can one item count as playing.
          boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlaying = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, count = activity.playlist.size(); i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if (item == null) {
              continue;
            }

            String url = item.url;
            boolean isPlaying = item.matches(nowPlaying);

            // Items unknown to the cache service are not touched by this block but can still get a
            // play state below.
            if (activity.cacheService.hasItem(url)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(url);

              // clear cached flag of items whose file is gone or when auto clear is off

              if (cacheItem.cached) {
                if (!autoClearEnabled || !activity.isCached(url)) {
                  activity.cacheService.setCached(url, false);
                  changed = true;
                }
              }

              CacheItem.CacheState oldState = cacheItem.state;

              // QUEUED items are downloaded without autoplay when auto download is on, unless live
              // or not cacheable. PLAYING or STREAMING items that are no longer the current track
              // become STOPPED.
              if (autoDownloadEnabled && (oldState == CacheItem.CacheState.QUEUED)) {
                // download the track

                if (item.isCacheable() && !item.type.isLive()) {
                  activity.cacheService.downloadAudio(item.url, false, false);
                }
              } else if ((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) {
                // the item is no longer being played
                if (!isSameList || !isPlaying) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The current track's state follows the service: playing from a stream is STREAMING,
            // playing otherwise is PLAYING, and paused is PAUSED. In any other state the item is
            // left unchanged.
            if (isSameList && isPlaying) {
              CacheItem.CacheState state;

              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }

              activity.cacheService.setStatus(url, state);
              changed = true;
            }
          }
        } else {
          // Without the audio service, only stale cached flags are cleared, using the same rule as
          // above.
          for (int i = 0, count = activity.playlist.size(); i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if (item == null) {
              continue;
            }

            String url = item.url;

            if (activity.cacheService.hasItem(url)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(url);

              if (cacheItem.cached) {
                if (!autoClearEnabled || !activity.isCached(url)) {
                  activity.cacheService.setCached(url, false);
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // The result is boxed for the untyped AsyncTask.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object ret) {
      Boolean changed = (Boolean)ret;

      // Runs on the UI thread and redraws only when the task wasn't cancelled and at least one
      // entry changed.
      if (!isCancelled() && changed) {
        if (activity.recycler != null) {

          RecyclerView.Adapter adapter = activity.recycler.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * handles receiving events from AudioService
   */

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Registered in onStart and unregistered in onStop, so service events reach the activity only
     * between the two.
     */
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();    // event name
      RecyclerView.Adapter adapter;
      String nowPlaying;

      // Events are ignored unless the service holds this activity's list; this includes position
      // updates.
      if (!isPlaylistPlaying()) {
        // don't handle events from the Service if the Service isn't playing this Activity's playlist
        return;
      }

      if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
        intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra isn't a PlaybackState name, and also if it is missing.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Stopped:
          // The seek bar may have been cleared by onStop, so it is looked up again before being
          // reset to 0.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTime("0:00");
          // Stopped shows the play button, stops the blinker and makes the time visible again,
          // because the blinker may have left it hidden.
          updateControls(false);

          if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          // The title is cleared unless it already shows the no_track text.
          if ((statusText != null) && !statusText.equals(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.no_track))) {
            setTrackTitle("");
          }

          break;
        case Paused:
          // Paused switches the controls to play and starts the blinking.
          updateControls(false);

          if (blinker != null) {
            blinker.start();
          }

          break;
        case Preparing:
          // Preparing shows the service's text at once and resets the time to 0:00 with the pause
          // button shown.
          if (audioService != null) {
            nowPlaying = audioService.getNowPlayingText();

            setTrackTitle(nowPlaying);
          }

          updateControls(true);

          if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");

          break;
        case Playing:
          // Playing refreshes the seek bar, which also starts the once-a-second progress loop.
          updateSeekBarState();
          updateControls(true);

          if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          break;
        }

        // Every state change redraws the rows, so the playing marker follows the service.
        adapter = recycler.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are shown only while the seek bar is known.
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);

          seekBar.setProgress(progress);

          setCurrentTime(TimeFormatter.format(progress));
        }
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        nowPlaying = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");

        // An empty text shows no_track. When the service is stopped and the title isn't no_track,
        // the new text is dropped and the title is blanked instead.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null) && !statusText.equals(getString(com.fenvivo.nisasabyanyahabibalqolbi.R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }

        setTrackTitle(nowPlaying);
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action)) {
        // ignore this; the title is set when the Now Playing text changes
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
        // A null error message leaves the title as it was.
        nowPlaying = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");

        if (nowPlaying != null) {
          setTrackTitle(nowPlaying);
        }
      }
    }
  }

  /**
   * receiver for audio cache events; ignores them
   */

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * receiver for SetRingtoneService results; takes no action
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
   * handles playlist load, expand and error events from the playlist manager
   */

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Registered in onStart and unregistered in onStop, so manager results that arrive while
      // stopped are picked up by onRestart through readStatus.
      String action = intent.getAction();

      if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // displayed list; a service with no list counts too.
        boolean isAudioPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        // save the repeat and shuffle mode (loaded from SharedPreferences) and apply to playlist when its put in memory

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager keeps the loaded list in a static holder; the broadcast carries no playlist.
        Playlist loadedPlaylist = Audio320334_PlaylistManager.currentPlaylist();

        if (loadedPlaylist != null) {
          // The stored modes replace whatever the file held, so the user's current shuffle and
          // repeat settings win.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshList, so the new list already has the service's current index and
          // playback state when the rows are drawn.
          syncWithService(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Saves at once, which also makes this list the manager's current one.
          savePlaylist();

          // If the service held the old list or none, it now gets the new object.
          if (isAudioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // A paused service gets the blinking time that onServiceConnected would otherwise start.
          updateSeekBarState();

          if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is expanded instead and the result arrives as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isAudioPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        // save the repeat and shuffle mode (loaded from SharedPreferences) and apply to playlist when its put in memory

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio320334_PlaylistManager.currentPlaylist();

        // Handled like PLAYLIST_LOADED, but without savePlaylist, because the expand request
        // already had the manager save the result.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Same rule as for a loaded list: a service that held the old list or none gets the new
          // object.
          if (isAudioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no list.
        stopRefreshAnimation();
      } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS names a PlaylistStatus constant, and valueOf throws for any other name. Only
        // ERROR_EXPANDING acts, stopping the spinner.
        String status = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          case ERROR_LOADING:
            break;
          }
        }
      }
    }
  }

  /**
   * The intent carries only the file name, so the list to save is placed in the manager's static
   * holder first.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.Audio320334.PlaylistManager.action.SAVE", null, this, Audio320334_PlaylistManager.class);
    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio320334_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * fills in the SeekBar and TextView fields for total time and current time from audioService
   */

  private void updateSeekBarState() {
    // Looked up again on each call, since onStop clears the field.
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }

    // The seek bar is enabled only while the service holds this list; otherwise it stays disabled
    // until a Playing state calls this again.
    if ((audioService != null) && isPlaylistPlaying()) {
      seekBar.setEnabled(true);

      // A prepared service gives the duration as the bar's maximum and fills the current and total
      // time. A getPosition or getDuration result of -1 shows "0:00".
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // Sets the title only when the view reference was cleared, for example by playTrack or
        // onStop.
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();

        String time = null;

        if (progress != -1) {
          seekBar.setProgress(progress);

          time = TimeFormatter.format(progress);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }

        setCurrentTime(time);

        progress = audioService.getDuration();

        time = "0:00";

        if (progress != -1) {
          time = TimeFormatter.format(progress);
        }

        setTotalTime(time);

        // Starts the once-a-second progressUpdater loop while playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        // Not prepared yet: the bar shows 0 and keeps its previous maximum.
        seekBar.setProgress(0);
      }

      // A new listener is installed on each call. Only moves by the user seek the service, and
      // only while it still holds this list.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlaylistPlaying()) {
              audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar ignore) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar ignore) {
        }
      });

      // The pause button shows while the service plays this list, the play button otherwise.
      updateControls(audioService.isPlaying());
    } else {
      // player will enable it on track change
      seekBar.setEnabled(false);
    }
  }

  /**
   * shows the pause button while this activity's playlist is playing, otherwise the play button
   * @param isResumable true if the player is playing or preparing
   */

  private void updateControls(boolean isResumable) {
    // With isResumable false the play button shows; with true, the pause button shows only when
    // the service holds this list.
    boolean isCurrentList = isResumable ? isPlaylistPlaying() : false;

    if (playButton == null) {
      playButton = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.play);
    }

    if (playButton != null) {
      if (isCurrentList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.pause);
    }

    if (pauseButton != null) {
      if (isCurrentList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Expanding the refresh item shows its action view as a spinner. Before the menu exists, the
   * request is kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      // if animation starts before the menu is created, start the animation when the item is created
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    // Cleared in every case, so a menu built later doesn't start a spinner that was already
    // stopped.
    startProgressWhenReady = false;
  }

  /**
   * sets the track title text
   * @param text
   */

  private void setTrackTitle(String text) {
    // statusText keeps the raw value, null included, for the Bundle and the Stopped checks; the
    // view shows an empty string for null.
    statusText = text;

    String nowPlaying = "";

    if (text != null) {
      nowPlaying = text;
    }

    // The view is looked up once and cached; playTrack and onStop clear the reference to force a
    // new lookup.
    if (titleView == null) {
      titleView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(nowPlaying);
    }
  }

  /**
   * sets the total time text
   * @param time
   */

  private void setTotalTime(String time) {
    // The view is found once and then reused; without it nothing is shown.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * sets the current time text
   * @param time
   */

  private void setCurrentTime(String time) {
    // Also the view the blinker hides and shows, so it must be looked up before blinking can take
    // effect.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(com.fenvivo.nisasabyanyahabibalqolbi.R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

}
