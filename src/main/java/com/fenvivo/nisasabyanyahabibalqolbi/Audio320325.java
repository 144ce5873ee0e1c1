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
 * The activity is its own click listener for the transport and indicator buttons and also the
 * adapter's item-click and context-menu listener, which is why refreshList passes this three times
 * when it creates the PlaylistAdapter.
 */
public class Audio320325 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Playlist file name and playlist id */
    private static final String PLAYLIST_FILENAME = "Audio320325_playlist.json";
    /**
     * Both the direct build in onCreate and expandPlaylist stamp this id on the playlist they
     * build, so a list built either way carries the same id.
     */
    private static final String PLAYLIST_ID = "Audio320325/playlist_751157_495624_320325";

    /** Name of file containing stored cache state */
    private static final String STATE_FILENAME = "Audio320325_cache.dat";

    /**
     * The value -1 marks it as not yet set; onCreate fills it once from AppInfo.getAppNameId, and
     * it is passed to AppInfo.getAppName when the share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * Holds the sound request code while a permission flow is open: 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, or -1 when nothing is pending. The rationale dialog,
     * onRequestPermissionsResult and onActivityResult read it back, and each exit from the flow
     * resets it to -1.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Despite its name this holds the playlist position of the item that should become the sound,
     * paired with pendingPermissionRequest; -1 means none. For example, choosing "ringtone" on row
     * 4 stores 1 and 4 here.
     */
    private int pendingPermissionType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and then reused by showToast, so quick repeated taps on
     * the shuffle or repeat indicator update one toast's text instead of creating a new toast each
     * time.
     */
    private Toast tooast = null;

    private int lightIconColor = -536870913;
    private int darkIconColor = -536870913;

    /**
     * Set true only in onServiceConnected and cleared on disconnect or in onStop; playTrack checks
     * it to decide between binding and calling updateSeekBar directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a binding whose connection has not yet come in.
     */
    private boolean serviceStartRequested = false;
    /**
     * These three flags gate both the matching context menu entries in onCreateContextMenu and the
     * handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /** Runnable to update progress every second when playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once onStop has set seekBar to null, a run that is already posted does nothing and
            // does not repost, which ends the loop while the activity is stopped.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Runnable to blink the current time display when paused */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time label between visible and invisible, making it blink while
     * playback is paused. The receiver and onServiceConnected start it on Paused; Preparing,
     * Stopped and Playing stop it and force the label visible again so it is not left hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread with the activity, so work posted here from track info callbacks
     * runs on the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Formats and shows a Toast with message text.
     * @param text String displayed in the Toast view
     */
    private void showToast(String text) {
        // A null or empty text shows nothing, so callers can pass null to change a mode silently,
        // as the options menu does.
        if (text != null && text.length() > 0) {
            if (tooast == null) {
                tooast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (tooast != null) {
                tooast.setText(text);
                tooast.show();
            }
        }
    }

    /**
     * Checks if the storage permission is granted and, if necessary, requests it.
     */
    private void ensureStoragePermission(int requestCode, int itemPosition) {
        // The request code and item are recorded before the check so that the rationale dialog's
        // positive button and the later onRequestPermissionsResult know which sound type to set
        // and for which playlist row. The request code doubles as the sound type: 1 ringtone, 2
        // notification, 3 alarm.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemPosition;
        // ContextCompat is used so the check also works below API 23, where a permission declared
        // in the manifest reports as granted.
        int permResult = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing, the system decides whether a rationale should be shown
        // first; either way the outcome arrives later in onRequestPermissionsResult with the same
        // request code.
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    // The request code is read from the field at click time; it
                                    // still equals requestCode because only this flow sets it
                                    // while the dialog is open.
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(
                                                Audio320325.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Declining, or any other button, drops the pending request so
                                    // a later permission result or settings return cannot act on a
                                    // stale row.
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        // No button clicked
                                        // fall through
                                    default :
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a touch outside is treated
                                // like declining.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                    );
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has been granted
            switch (requestCode) {
            // With the permission already granted the sound is set at once, mapping the request
            // code to a RingtoneManager type; for example code 2 with item 5 calls setAsSound(5,
            // TYPE_NOTIFICATION). Any other code sets nothing.
            case 1 :
                setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :
                setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :
                setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
            }
            // The flow ends here, so the pending pair is cleared just as the dialog and result
            // paths clear it.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /** Playlist to play */
    private Playlist playlist;
    /** True if playlist may need to be expanded */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore playlistTask;

    /**
     * Starts an intent to expand the playlist.
     */
    private void expandPlaylist() {
        // Expansion runs in the playlist manager service; it answers with a PLAYLIST_EXPANDED or
        // ERROR broadcast that PlaylistManagerReceiver handles, replacing the list and hiding the
        // refresh progress.
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio320325_PlaylistManager.class);
        // Unlike the direct build in onCreate, this expander is not filled with withResources; the
        // resource arrays travel as intent extras below and the manager does the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Always use our shuffle and repeat modes
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist description is handed over through the manager's static slot rather than in
        // the intent, and is stored before startService sends the request.
        Audio320325_PlaylistManager.setCurrentPlaylist(expander.build());
        // Four parallel resource arrays describe the tracks: files, titles, descriptions and track
        // types, each passed by resource id.
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320325_track_files);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320325_track_titles);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320325_track_descriptions);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320325_track_types);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list under PLAYLIST_FILENAME, so the
        // PLAYLIST_EXPANDED handler does not save it again, unlike the PLAYLIST_LOADED handler.
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinning refresh item, or sets progressWhenReady when the options menu has not
        // been built yet so onCreateOptionsMenu shows it later.
        showRefreshProgress();
    }

    /**
     * Starts an intent to load the stored playlist.
     * @param maxAge Maximum age of the stored playlist (in milliseconds) before it is
     * considered expired
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the stored playlist file if it is no older than maxAge; a
        // success comes back as PLAYLIST_LOADED and a failure as PLAYLIST_NOT_LOADED, which makes
        // the receiver call expandPlaylist instead.
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.LOAD", null,
                this, Audio320325_PlaylistManager.class);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Starts an intent to save the current playlist.
     */
    private void savePlaylist() {
        // The current list is placed in the manager's static slot and the manager writes it to
        // PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast that follows needs no handling here.
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.action.SAVE", null,
                this, Audio320325_PlaylistManager.class);
        intent.putExtra(
                "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio320325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Track title of currently playing track */
    private String statusText;

    /**
     * The item whose track info is being fetched; it is saved as a Parcelable in
     * onSaveInstanceState, so a fetch interrupted by a rotation makes onCreate treat track info as
     * pending again.
     */
    AudioItem pendingItem;

    /**
     * The running track info fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and resetTrackInfo when a fetch ends.
     */
    @SuppressWarnings("rawtypes")
    InfoTaskBase trackInfoTask;

    /** Views from layout file */
    protected RecyclerView recyclerView;

    /**
     * Needed to scroll to the saved list position and to the current track, and to read the first
     * fully visible row when saving state.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These views are found lazily and cached; setting trackTitleView to null, as playTrack and
     * onStop do, makes the next setTrackTitle look it up again and lets updateSeekBar reset the
     * title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, which also ends the
     * progress loop.
     */
    private SeekBar seekBar;

    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it, and it is saved across rotations so progress survives a
     * configuration change during an expansion.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is true for expandable
     * playlists and saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next point where both the playlist and the service are available
     * (onServiceConnected or refreshList) starts playback from track 0 and clears it; onCreate
     * starts it as false.
     */
    private boolean refreshPending;

    /** Menu item for refreshing the list */
    private MenuItem refreshMenuItem;


    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * The display rotation at creation time, or -1 if no display was available.
     */
    private int lastRotation = -1;

    /**
     * True while the track info dialog is shown; its OK button and cancel clear it, and
     * updateTrackInfoViews fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info text; read from the scroll view in
     * onSaveInstanceState and restored by a posted scrollTo once the description is shown again.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are what the track info dialog shows; showTrackInfo fills them and
     * they are saved and restored with the instance state so the dialog can be rebuilt after a
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The background color last given by onToolbarSwatchReady, also painted behind the music
     * controls.
     */
    private int toolbarColor;

    /** playback service */
    private AudioService audioService;

    /**
     * Binding can complete after onStart has returned, so everything that needs the service (seek
     * bar, pause blink, playlist hand-off, indicators) is done here once it arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is read out and cast to
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar, times and play/pause buttons match the service before
            // the playlist is reconciled.
            updateSeekBar();
            // Start the paused indicator
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Restores the blinking time label when the activity reconnects to a service that
                // is already paused.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the service already holds a non-empty list that isSameAs ours, the activity
            // adopts the service's instance so both share the same current index and playback
            // state. If the service holds no list or an empty one, ours is handed to it with
            // auto-play off. A different list already in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already plays the same list, use its instance
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After adoption the adapter is pointed at the service's instance so the
                        // rows reflect its current track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // This cast assumes recyclerView, created in onCreate, already holds a
                        // PlaylistAdapter or none at all.
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Giving the service the list with auto-play off lets it know the list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A start requested before the service was connected is carried out now, from
                // track 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Now that we are bound, show the current state
            updateShuffleIndicator(getSavedShuffleMode());
            // The indicators are drawn from the stored modes, not the service's, so the stored
            // choice is shown.
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /** Caching service */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is read out of the binder in the same way as the playback service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Restores the previous cache state
            audioCacheService.requestCache(STATE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown stored string, so the fallbacks below are
     * reached only when getPrefs yields null; they then prefer the local playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                // If service is playing a playlist, use its default mode in preference
                // to the application default
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode but for the shuffle mode under the key PLAYLIST_MODE,
     * defaulting to SEQUENTIAL; fallbacks run only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // If service is playing a playlist, use its default mode in preference
                // to the application default
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * icon and the stored preference, then shows the optional toast. commit writes the preference
     * synchronously, so a getSavedRepeatMode call right after sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Update the saved mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "REPEAT_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }
        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored preference, then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Update our playlist mode so it is used if/when we assume playback
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the local list at once and redraws the rows; choosing
            // SEQUENTIAL only records the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        // Get the service's playlist to see if it matches ours
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list takes the new mode even when it is a different playlist from ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean shuffle = true;
            // With SHUFFLE the service's list is shuffled only when its content differs from ours
            // or we have no list; when the content matches, for instance after onServiceConnected
            // adopted the service's instance, the shuffle done above is not repeated.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !servicePlaylist.isSameContent(playlist);
                }
                // If the playlists are different, shuffle the service's one
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Update the saved mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }
        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handler for clicks on the play, pause, stop, and navigation buttons.
     */
    @Override
    public void onClick(View view) {
        // Transport and indicator buttons share this handler and are told apart by view id; every
        // service action is sent as a start-service intent built from the action string the
        // service reports.
        if (view != null) {
            // Get the ID of the clicked view
            int buttonId = view.getId();
            // Play hands our list to the service and asks it to play our current index, or 0
            // without a list, with player type 0.
            if (buttonId == R.id.play) {
                // Play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityCategory = getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    // Pause and stop only send the action; they do nothing until the service is
                    // connected.
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                 }
            } else if (buttonId == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // Previous button
                if (isPlaylistActive()) {
                    // Let the service move to the previous track
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    // When the service plays our list it moves to the previous track itself;
                    // otherwise only the local selection moves back and the rows redraw, and
                    // nothing starts playing.
                    startService(intent);
                } else {
                    // Select the previous track from self
                    if (playlist != null) {
                        // Without a service playing our list, previous changes only which row is
                        // marked current.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                // Next button
                if (isPlaylistActive()) {
                    // Let the service move to the next track
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Select the next track from self
                    if (playlist != null) {
                        // Advancing with MANUAL as the reason moves the local selection only;
                        // nothing is sent to the service.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle indicator
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // The indicator toggles between the two shuffle modes, starting from the stored
                // mode rather than the playlist's own field.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat indicator
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF; for example a stored ONE_TRACK becomes ALL_TRACKS with the "repeating all
                // songs" toast.
                switch (mode) {
                    case OFF :
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    private static AndromoActivity.ActivityHelper sDefaultsHolder = new AndromoActivity.ActivityHelper();

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fills the context menu for a long click in the recycler list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu entry stores its action in the group id and the playlist position in the item
        // id; onContextItemSelected reads both back. For example a long press on row 4 adds track
        // info as (6, 4), ringtone as (1, 4), notification as (2, 4), alarm as (3, 4) and share as
        // (4, 4), each when its flag allows.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry is only offered when the row resolves to an item; otherwise
                // a generic title is shown and only the sound and share entries can appear.
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is also hidden on devices that cannot make calls, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneCapable()) {
                // Group 1: ringtone
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                // Group 2: notification sound
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                // Group 3: alarm sound
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Group 4: share
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320325_activity_title);
    }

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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sDefaultsHolder.isReachable(this, "material");
    }

    /**
     * Turn on support for Android toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result when a permission dialog is dismissed.
     * Used for ordinary permissions only, not special ones (such as WRITE_SETTINGS)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones ensureStoragePermission requests with; an empty grantResults
        // means the request was cancelled and nothing is set. The item position is taken from
        // pendingPermissionType, recorded when the request started.
        switch (requestCode) {
            case 1:
                {
                    // If the request was cancelled, grantResults array is empty
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                // Codes other than the three sound codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including those passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request code for the system WRITE_SETTINGS screen, so onActivityResult can tell its return
     * apart.
     */
    private static final int MODIFY_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Handles the return from the WRITE_SETTINGS permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used; whether the settings permission was granted is checked
        // again directly with canWriteSettings.
        switch (requestCode) {
            case MODIFY_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Once settings may be written, the chain continues with the storage
                    // permission check for the request and row recorded before leaving; that may
                    // set the sound at once or ask for the storage permission.
                    if ((pendingPermissionRequest != -1)
                            && (pendingPermissionType != -1)) {
                        ensureStoragePermission(
                                pendingPermissionRequest,
                                pendingPermissionType);
                    }
                } else {
                    // Without the settings permission the pending request is dropped.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            default :
                break;
        }
        // The base class sees every result, including the WRITE_SETTINGS return.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Standard back button processing
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title text
        setToolbarTitle(R.string.Audio320325_activity_title);

        // The music controls layout is inflated into the stub; an inflated id of -1 means no id is
        // set on the inflated view, so it keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflatedLayout = controlsStub.inflate();
            if (inflatedLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Set up the play, pause, next and previous buttons
        if (playButton == null) {
            // The buttons may already be cached from an earlier lookup, so they are only searched
            // for when null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle and repeat mode buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and later, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The rows do not change the RecyclerView's own size, so layout can skip resizing it when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only on the first creation of this instance while it is still -1.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameId(this);
        }

        // True if the track info dialog was open or being prepared
        boolean trackInfoPending;

        // After a configuration change the track info state, title, refresh flags and expandable
        // flag are restored from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restores the value isNewHtml compares against.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as pending track info even if the dialog was not
            // yet showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is written back to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the flags for the refresh action and its progress indicator
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These restored flags are kept when the manager is still busy, because the branch
            // below only recomputes them for a fresh start.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // When the manager is not already loading or expanding, the playlist source is chosen
        // here; otherwise the running job's broadcast will deliver it.
        if (!Audio320325_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(
                    this, R.array.Audio320325_track_types, R.array.Audio320325_track_files);
            playlistExpandable = expandable;
            // Expandable lists always get a Refresh action and start from a stored copy loaded by
            // the manager.
            if (expandable) {
                // Always show Refresh for expandable playlists
                needRefreshAction = true;
                // Use a stored playlist up to a day old, unless track info is being shown
                long maxAge = 24;
                // The stored copy may be up to 24 hours old: 24 * 60 * 60 * 1000 gives 86,400,000
                // ms.
                maxAge = maxAge * 60 * 60 * 1000;
                // While track info is showing or pending, a maximum age of 0 is passed instead.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                // The list arrives later through PLAYLIST_LOADED, or through expansion after
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // A list that cannot expand is built here synchronously from the four resource
                // arrays and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID;
                // withResources returns the expander to use, so its result replaces the local
                // reference.
                expander = expander.withResources(this,
                        R.array.Audio320325_track_files,
                        R.array.Audio320325_track_titles,
                        R.array.Audio320325_track_descriptions,
                        R.array.Audio320325_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Always use our shuffle and repeat modes
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built list becomes the activity's playlist before refreshList binds it to
                // the adapter.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable and refresh flags are
            // computed here; after a restore the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320325_track_types,
                        R.array.Audio320325_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows refresh progress; a running load does not.
            if (Audio320325_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Control the stream we map volume keys to
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // Only the default display's rotation is recorded.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady
        // supplies a real foreground color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while track info is
        // fetched; onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
        switch (id) {
            case 2 :
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it
                // and onSaveInstanceState can read its scroll offset; OK and cancel both mark the
                // dialog as no longer shown.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                               showingTrackInfo = false;
                           }
                       }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       showingTrackInfo = false;
                   }
               }).create();
            case 3:
                // Progress dialog while track info is being fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The indeterminate progress shows that track info is being fetched.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes dialog 3 so
                // it is created fresh next time; if no task exists, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action is enabled it is forced onto the action bar with its own icon;
        // otherwise the share item is taken out of the menu.
        if (shareActionEnabled) {
            // Set the share icon on the action bar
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
        // The refresh item is kept in refreshMenuItem so showRefreshProgress and
        // hideRefreshProgress can expand and collapse its action view later.
        if (needRefreshAction) {
            // Save for later use
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed, for instance by an expansion started in
            // onCreate, is shown now.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Hide refresh
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes building the menu through its own three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout once the delayed ad load is signalled.
        super.onDelayedAdLoad();
        // Show banner
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called just before the activity is destroyed */
    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and the service reference dropped, so later callbacks
        // find no service to act on.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Called when an options item is clicked.
     * Returns whether the click was handled here or by the super class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that want the base class to see the item set it to false, and
        // the final return calls the base class only when handled is false, because the OR stops
        // at the first true value.
        boolean handled = true;
        switch (item.getItemId()) {
            // Scrolls to the current track when there is one; otherwise a toast says there is
            // none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The list position and playback state are saved before expansion so they can be
                // restored when the new list is shown.
                savePlaybackState();
                expandPlaylist();
                String analyticsLabel = getEventName();
                String analyticsCategory = getActivityTitleForAnalytics();
                break;

            // The repeat entries need a playlist; without one the selection is left to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Share text prefers the service's view of what is playing: when the service has a
            // prepared track it uses the "listening to" text for the now-playing title, unless
            // that title is the no-track placeholder, followed by a space and the current item's
            // URL when it has one. Otherwise the local current item is described by
            // buildNowPlayingText, and an empty result falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    // The URL is appended even when the title was the placeholder, and in that
                    // case it stands alone without a leading space.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                } else {
                    // Without a prepared service, the text comes from the local current item only
                    // when an item is current; an index of -1 leaves it empty.
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item1);
                        }
                    }
                }
                // An empty text is replaced by "listening to" followed by the app name, so the
                // share sheet always gets some text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            // Both shuffle entries apply the mode here and then also pass the item to the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Also passed on to the super class
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Also passed on to the super class
                handled = false;
                break;

            // Stop is sent only once the service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default :
                handled = false;
                break;
        }

        // If it was not handled, let the super class handle it
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saves the first fully visible row and the playback state each time the activity leaves
        // the foreground, so refreshList can scroll back to it.
        super.onPause();
        // Save the index of the top element for later use
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The inflated content of dialog 2, created in onCreateDialog; it stays null until that dialog
     * is first built.
     */
    private View trackInfoView;

    /**
     * Fills the track info dialog, or starts fetching track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Preparing dialog 2 fills it from the saved fields; preparing dialog 3 starts the track
        // info fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // Which fetch starts depends on the item: a non-live asset is read through an
            // AssetInfoTask, any other non-live item through a StreamInfoTask on its URL, and a
            // live item through a metadata task unless its URL equals lastBad7Html, in which case
            // empty info is shown at once.
            final AudioItem item1 = pendingItem;
            if (item1 != null) {
                if (!item1.type.isLive()) {
                    pendingItem = item1;
                    // One callback object serves both the asset and the stream task and delivers
                    // the result for this item.
                    TrackInfoListener callback = new TrackInfoLoadCallback(this, item1);
                    if (item1.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item1.url;
                            // A non-empty folder is prefixed, giving folder/file.
                            String folderName = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is joined to the file name; for example
                            // folder "tracks" with URL "a.mp3" opens "tracks/a.mp3", while a null
                            // or empty folder opens "a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                url = folderName + "/" + url;
                            }
                            // openFd can throw IOException, for example when the asset is missing
                            // or stored compressed; the catch below handles that.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // On failure the task and pending item are cleared and the fallback is
                            // posted to run on the main thread after onPrepareDialog returns.
                            if (mainHandler != null) {
                                // Fall back to the info held by the item itself
                                mainHandler.post(new TrackInfoFallback(this, item1));
                            }
                        }
                    } else {
                        // Non-asset items are inspected from their URL.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item1.url});
                    }
                } else {
                    // Live items are only queried again when their URL differs from lastBad7Html;
                    // otherwise the dialog opens at once with empty metadata.
                    if (isNewHtml(item1.url)) {
                        pendingItem = item1;
                        CallbackHolder task = new CallbackHolder(new MetadataCallback(this, item1));
                        trackInfoTask = task;
                        task.execute(new String[]{item1.url});
                    } else {
                        // showTrackInfo posts its work, so dialog 3 is removed and dialog 2 shown
                        // after this prepare call returns.
                        showTrackInfo(item1, TrackMetadata.emptyInfo());
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the error runnable is
                // posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoError(this));
                }
            }
        }
    }

    /** Fills the track info view (dialog 2) from the fields, when that view exists. */
    void updateTrackInfoViews() {
        // Fills dialog 2 only while it is showing and its view exists. The title always shows,
        // falling back to a "no title" text; artist, album, year, shoutcast and description each
        // have a heading, a divider line and a text view that are all shown when the field is
        // non-empty and all hidden otherwise. Every view is null-checked, since the layout may
        // lack any of them.
        if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTitleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null) {
                trackInfoTitleView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View trackInfoArtistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.GONE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View trackInfoAlbumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View trackInfoYearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.GONE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View trackInfoShoutHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShout =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutHeading != null) {
                    trackInfoShoutHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutLine != null) {
                    trackInfoShoutLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShout != null) {
                    trackInfoShout.setText(trackInfoShoutcast);
                    trackInfoShout.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutHeading != null) {
                    trackInfoShoutHeading.setVisibility(View.GONE);
                }
                if (trackInfoShoutLine != null) {
                    trackInfoShoutLine.setVisibility(View.GONE);
                }
                if (trackInfoShout != null) {
                    trackInfoShout.setVisibility(View.GONE);
                }
            }
            View trackInfoDescHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDesc =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (trackInfoDescHeading != null) {
                    trackInfoDescHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescLine != null) {
                    trackInfoDescLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDesc != null) {
                    trackInfoDesc.setText(trackInfoDescription);
                    // The saved scroll offset is reapplied only when a description is shown,
                    // because the scrollable content depends on it.
                    trackInfoDesc.setVisibility(View.VISIBLE);
                    // Manually restore scroll view position
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out; a
                        // scroll made before layout could not reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescHeading != null) {
                    trackInfoDescHeading.setVisibility(View.GONE);
                }
                if (trackInfoDescLine != null) {
                    trackInfoDescLine.setVisibility(View.GONE);
                }
                if (trackInfoDesc != null) {
                    trackInfoDesc.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Ends the track info lookup: the running task and the pending item are cleared. */
    void resetTrackInfo() {
        // Called when a track info fetch ends without showing the dialog, so a new fetch can start
        // cleanly.
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        // Resets the offset restored by updateTrackInfoViews, so a new track's info is not shown
        // scrolled to the previous position.
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu item for the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Marks the sub-item that matches the stored shuffle mode as checked: SEQUENTIAL checks
        // "off" and anything else checks "on".
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                menuItem = subMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF and any mode not listed below check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart, based on the manager's last status:
        // EXPANDED triggers a new expansion and SAVED reloads the stored copy with the same
        // 86,400,000 ms (one day) limit used in onCreate. Other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio320325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that an instance is being retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current Activity state
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate see that a fetch was under way and treat track
        // info as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", (AudioItem) pendingItem);
        }

        // Kept so isNewHtml compares against the same value after a restart.
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only read while the dialog is shown; otherwise it is not written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences each time the activity starts.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; the START action with player type 0 goes to AudioService, and
        // BIND_AUTO_CREATE creates the service if needed, with the connection arriving later in
        // playerConnection.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent audioIntent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receive playback state updates from the service
            IntentFilter filter = new IntentFilter(
                    "com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
            // The receiver listens for state, now-playing text, position, track and error
            // broadcasts from the playback service; it is registered only when the field is null,
            // and onStop unregisters it and sets the field back to null, so each start registers
            // it exactly once.
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone service reports success or failure on these two actions.
        if (setRingtoneReceiver == null) {
            // Register receivers for Set as Ringtone service
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // The playlist manager reports loaded, not loaded, saved, expanded and error on these five
        // actions, which PlaylistManagerReceiver acts on.
        if (playlistManagerReceiver == null) {
            // Register receivers for playlist manager service
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the seek bar with whatever service is already known; if the binding is new,
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio320325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // A binding that was only requested is unbound too, because bindService registers the
        // connection as soon as it is called; both flags are reset so onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the title and seek bar references makes them be looked up again next time and
        // ends the progress loop, which stops reposting once it finds seekBar null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means no color was found, so the controls keep their look; otherwise
        // the controls are painted with it.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground color, or -1 to use the theme, sets the icon and text colors of the
        // controls.
        applyToolbarTheme(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a click not on a row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityCategory = getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the playlist position of the track
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6 :
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The chosen item becomes pendingItem and dialog 3 is shown, which makes
                        // onPrepareDialog start fetching its info.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Setting a sound needs the WRITE_SETTINGS permission first: if it is already granted
            // the storage check runs at once, otherwise the system settings screen is offered and
            // onActivityResult continues the chain with the same code and row.
            case 1 :
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2 :
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3 :
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4 :
                // Share
                if (shareEnabled) {
                    // A share intent is built only when the row resolves to an item; otherwise a
                    // toast reports the missing playlist or item.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download and play: a bound cache service is called directly with auto-play on;
            // without it, the same request goes to the cache service as a DOWNLOAD intent with the
            // AUTOPLAY extra set to true. Items that are live or not cacheable are skipped.
            case 11 : {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Download only: the same two paths as above but with auto-play off.
            case 12 : {
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.url, false, false);
                            return true;
                        } else {
                            Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Cancelling a download needs the bound cache service.
            case 13 :
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen row.
            case 14 :
            case 15 :
                // Play
                playTrack(index);
                break;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track; otherwise nothing is sent.
            case 16 :
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17 :
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restart from the beginning: for the track the service is currently on, the service
            // seeks to 0 and the cached progress is reset; for any other row only the cached
            // progress is reset, and only when the cache service is bound. The rows redraw
            // whenever something was reset.
            case 18 :
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    // If track being played belongs to this playlist
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        refreshAdapter = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            refreshAdapter = true;
                        }
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the downloaded file, through the bound cache service or, without it, a
            // DELETE intent to the cache service.
            case 19 : {
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(audioItem.url);
                            return true;
                        } else {
                            Intent intent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            default :
                return super.onContextItemSelected(item);
        }
        String eventName = getEventName();
        String activityCategory = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Checks if WRITE_SETTINGS permission was granted.
     * @return true if permission was granted, false otherwise
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS is only a runtime-granted permission from API 23 (M); on older versions
        // this always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks if this device can be used to set a ringtone.
     * @return true if phone capable, false otherwise
     */
    private boolean isPhoneCapable() {
        // A device counts as phone capable unless it reports PHONE_TYPE_NONE; a missing telephony
        // manager also counts as capable.
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows a confirmation dialog before a WRITE_SETTINGS permission request.
     * Opens Settings.ACTION_MANAGE_WRITE_SETTINGS on confirmation.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        // Records the request before asking, so onActivityResult can continue with the storage
        // permission once the settings screen returns. The positive button opens the system
        // WRITE_SETTINGS screen for this package with request code 50.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            // Yes button clicked
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
                            startActivityForResult(intent,
                                    MODIFY_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                            // No button clicked
                            // fall through
                        default :
                            // Declining, any other button, or dismissing the dialog drops the
                            // pending request.
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
            );
    }

    /** Alert dialog for asking for OS permissions */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, which is why callers switch on the button value
        // they receive.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Builds the "listening to" text for an item, with its details and link if present.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the "listening to" text for an item: a title with any of artist, album and year
        // in parentheses, followed by the URL when there is one; with no title only the URL is
        // used. For example title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)",
        // while title "Song" with only album "Live" gives "Song (Live)".
        String text = "";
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
                    // Details are joined with ", " in the fixed order artist, album, year,
                    // skipping those that are empty.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, only the year goes inside the
                        // parentheses.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // Without an artist but with an album, the album leads and the year
                        // follows.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                // An untitled item falls back to its URL, or to empty text when it has no URL
                // either.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // May be called from fetch callbacks, so the task and pending item are cleared at once and
        // all view work is posted to the main handler. The posted work removes the progress
        // dialog, fills the trackInfo fields, marks the dialog as showing and shows dialog 2,
        // whose onPrepareDialog call fills the views.
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by identity with the shared empty instance; only real metadata adds
                    // the song title and the shoutcast lines.
                    if (metadata != null && metadata != TrackMetadata.emptyInfo()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The song title from the metadata is added below the item title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getSongTitle();
                        }

                        // The shoutcast text is five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(
                                metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                newline + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newline + getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                newline + getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newline + getString(
                                         R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Declared volatile so a value written on one thread is seen by reads on another; it is saved
     * and restored with the instance state.
     */
    volatile String lastBad7Html;

    /**
     * True for any non-null string that differs from lastBad7Html; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
                !html.equals(lastBad7Html);
    }

    /**
     * Checks whether the downloaded file of a cached url still exists.
     */
    private boolean cachedFileExists(String url) {
        // False when the cache service is not bound or the URL is null or empty; otherwise it
        // checks whether the file at the cache service's path for that URL exists.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Applies theme to Audio-player-specific elements.
     * @param toolbarFontColor toolbar text color, or -1 to use the theme's
     */
    private void applyToolbarTheme(int toolbarFontColor) {
        // The bright color comes from the argument, or from the toolbar theme's text color when
        // the argument is -1 and a theme is set. The dim color is the theme's inactive variant of
        // the bright one, or the bright color itself without a theme.
        if (toolbarFontColor != -1) {
            lightIconColor = toolbarFontColor;
        } else {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeStyleId = ThemeUtils.resolveTheme(this, themeId);
                lightIconColor = ThemeUtils.getTextColor(themeStyleId);
            }
        }
        darkIconColor = lightIconColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeStyleId = ThemeUtils.resolveTheme(this, themeId);
            darkIconColor = ThemeUtils.getInactiveColor(themeStyleId, lightIconColor);
        }

        // Update colors on standard music controls; views missing from the layout
        // return null
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time labels use the bright color; the
        // shuffle and repeat indicators start dim, and the indicator updates brighten them when
        // their mode is on.
        if (playView != null) {
            playView.setColorFilter(lightIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(lightIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(lightIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(lightIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(lightIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(lightIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(darkIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(darkIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(lightIconColor);
        }
    }

    /**
     * Shows the progress on the Refresh menu item, or sets a flag that it
     * should be shown once the refresh item is available.
     */
    private void showRefreshProgress() {
        // When the refresh item exists its action view is expanded to show progress; otherwise the
        // request is remembered in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress on the Refresh menu item.
     */
    private void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so a deferred request is not shown later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar if the active playlist is the service's currently playing
     * list.
     */
    private void updateSeekBar() {
        // The seek bar is enabled only when the service is playing our list; for any other list it
        // is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                // Allow seeking
                seekBar.setEnabled(true);
                // Only a prepared track has a duration and position; otherwise the bar is set back
                // to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only reset when the view is not cached, which is the case after
                    // playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the current seek position
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the bar and label show 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Get the duration and display total time
                    int duration = audioService.getDuration();
                    String durationStr = "0:00";
                    // A duration of -1 shows the total as 0:00.
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationStr);
                    // Starts the progress loop, which keeps itself going while the service plays.
                    if (audioService.isPlaying()) {
                        // Post the next seekbar update request
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set up touch handling on the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code, such as by the progress
                        // loop, is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek is sent only while our list is active, but the label
                                // follows the drag whenever a service is known.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                // Update the play/pause buttons on the music controls
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Playlist is not the one playing
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the play and pause button visibility.
     * @param isPlaying true if a track is currently playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and the list it plays is ours; in every
        // other case play shows. Exactly one of the two buttons is visible at a time.
        boolean activePlaying = (isPlaying && isPlaylistActive()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE shows it bright; any other mode falls
     * back to the dimmed icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkIconColor;
                    break;
                case SHUFFLE:
                    color = lightIconColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator to reflect the repeat mode.
     * @param mode repeat mode that is active
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon bright, and ALL_TRACKS
        // the repeat icon bright.
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int color;
            switch (mode) {
                case OFF :
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = darkIconColor;
                    break;
                case ONE_TRACK :
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightIconColor;
                    break;
                case ALL_TRACKS :
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = lightIconColor;
                    break;
                default :
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gets the SharedPreferences object used to store preferences for this Activity.
     * @return SharedPreferences reference, or null if not available
     */
    private SharedPreferences getPrefs() {
        // The modes live in a named preferences file, separate from getPreferences(0), which keeps
        // the list index and playback state in a file named after this activity class.
        return getSharedPreferences(
                "com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Shows the current playlist in the recycler list.
     */
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps in the current playlist,
        // then scrolls to the row saved by savePlaybackState.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                  this, playlist, R.layout.audio_list_row_audio320325));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Finally, scroll list to previous location
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // With no saved index the list stays at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending start runs only when the service is stopped, or when it is paused on a
        // different playlist; a service paused on our own list is left paused.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                // If the playlist isn't active, start at the beginning
                (audioService.isPaused() && !isPlaylistActive)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Saves the list position and playback state so they can be retrieved later.
     */
    private void savePlaybackState() {
        // The first fully visible row is saved; -1, when no row is fully visible such as with an
        // empty list, is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // track index.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the text in the track title view.
     */
    private void setTrackTitle(String text) {
        // The text is also kept in statusText, which is saved in the instance state and compared
        // against the no-track placeholder.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns true if our playlist is the one the service is playing
     */
    private boolean isPlaylistActive() {
        // True only when the service and our playlist both exist and isSameAs reports the service
        // plays our list; many update paths and the receiver depend on this.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound.
     * @param position Index of the playlist item
     * @param type RingtoneManager sound type
     */
    private void setAsSound(int position, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the position is
        // valid, the item is not a live stream and, for ringtones, the device can make calls; each
        // failure shows a toast and returns. Otherwise SetRingtoneService gets the item, the
        // playlist folder and the sound type.
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels for error messages; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Starts the playback service for the track at position.
     * @param position Index into recycler list of track to be played
     */
    private void playTrack(int position) {
        // Save position of track clicked
        if (playlist != null) {
            // The local current index is set first, so the list shows the choice even if no
            // service is connected yet.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same position; without an item or a service no
        // playback starts.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets our list, auto-play off and a play intent with the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // Forget old track title so we refresh it
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // updates the seek bar; when already bound, the seek bar is updated at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // The service connection calls updateSeekBar; if already bound, call now
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current
     * track where it plays the same list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service plays a list other than the activity's playlist, the new list is used
        // only if it isSameAs the service's list, and then its current index is aligned with the
        // track the service is on. When the service's list matches the activity's playlist, no
        // index search is done. Either way the new list takes the service's playback state and is
        // handed to the service; when the service has no list it is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // A service list that matches neither the activity's playlist nor the new one is
                // left untouched, and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the same as the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First try to find by full contents
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            // An item whose full contents were not found is searched for again by
                            // its URL alone.
                            if (currentTrackIndex == -1) {
                                // If none, find by URL
                                currentTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs over the playlist in the background to bring the cache service's records in line with
     * the files on disk and with the playback service, returning whether anything changed so
     * onPostExecute can redraw the rows. The loops stop early once the task is cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

        Audio320325 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean dataSetChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A cached flag is kept only when caching is enabled and the file still exists;
                // otherwise the record is unmarked.
                boolean autoDelete = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Audio service is set, so we can query it to see if it's playing
                    boolean serviceIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not playing our list, an empty item is used so no row
                    // matches the service's current track.
                    AudioItem currentItem = serviceIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int trackNum = 0; trackNum < playlistSize && !isCancelled(); trackNum++) {
                        AudioItem audioItem = activity.playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isServicePlaylistCurrentTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Unmark a cached item unless its file is confirmed present
                                if (cacheItem.cached && !(autoDelete && activity.cachedFileExists(url))) {
                                    // A record marked cached whose file is gone, or with caching
                                    // disabled, loses its cached flag.
                                    activity.audioCacheService.setCached(url, false);
                                    dataSetChanged = true;
                                }
                                // Get the cache status
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If auto-download is on, fetch anything that is awaiting download
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, a queued record is downloaded without
                                    // auto-play, but only for cacheable items that are not live.
                                    if (audioItem.isCacheable() &&
                                        // and it is not a live stream
                                        !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadAudio(audioItem.url, false, false);
                                    }
                                } else {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // Fix inconsistency between state of cache service
                                        // and audio service
                                        if (!serviceIsActive || !isServicePlaylistCurrentTrack) {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.STOPPED);
                                            dataSetChanged = true;
                                        }
                                    }
                                }
                            }
                            // For the service's current track, the cache state follows
                            // the state of the audio service
                            if (serviceIsActive && isServicePlaylistCurrentTrack) {
                                // The service's current track in our list mirrors the service:
                                // STREAMING or PLAYING while it plays, PAUSED while paused; a
                                // stopped service leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check that cached files still exist
                    int playlistSize = activity.playlist.size();
                    for (int trackNum = 0; trackNum < playlistSize && !isCancelled(); trackNum++) {
                        AudioItem audioItem = activity.playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getCacheItem(url).cached
                                    && !(autoDelete && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCached(url, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed so onPostExecute can read it back as a Boolean.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object dataSetChanged) {
            // Nothing is redrawn after cancellation or when nothing changed.
            if (!isCancelled()) {
                if ((Boolean) dataSetChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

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
     * Receiver that receives play/pause/seek status updates from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates about a list other than ours are ignored, so another screen's playback does
            // not change these controls.
            String action = intent.getAction();
            // If this activity doesn't own the playing list, ignore the update
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
                intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into a PlaybackState; after
                // any state change the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing refreshes the title, shows the pause button, stops the blink with
                    // the label visible and resets the bar and time to 0.
                    case Preparing:
                        // Update the title in case it has changed
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and time, shows play, stops the blink and clears
                        // the title, except when the title is the no-track placeholder, which is
                        // kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Keep the "no track" status text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updateSeekBar, which sets the duration and restarts the
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        // Ignore other states
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI to position specified in the intent
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the UI with the currently playing track
                String trackTitle = intent.getStringExtra(
                        "com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder. A real text is
                // blanked while the service is stopped, unless the current title is the
                // placeholder, so a stopped player does not show a stale title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
                // Show the error message
                String errorMessage = intent.getStringExtra(
                        "com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The loaded playlist is handed over in a static member of the manager
                boolean isSame = false;
                // isSame records, before the playlist is replaced, whether the service plays our
                // previous list; it is also true when the service holds no list and false when
                // there is no service.
                if (audioService != null) {
                    isSame = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isSame = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The loaded list is read from the manager's static slot; with none there, the
                // broadcast changes nothing.
                Playlist loadedPlaylist = Audio320325_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override those kept in the loaded list.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // In case the stored modes are different than the previous ones
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Save the playlist state in case it's different
                    savePlaylist();
                    // When the service was playing our previous list, it is given the new instance
                    // and its start index is reset to 0.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the total time and other text from track title
                    updateSeekBar();
                    // Resumes the blinking time label when the service is paused on this list.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list is available, so the list is expanded from its sources instead.
                expandPlaylist();
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, without saving again because the manager already
                // saved the expanded list, and with the refresh progress hidden even when no list
                // arrived.
                boolean isSame = false;
                if (audioService != null) {
                    isSame = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isSame = servicePlaylist.isSameAs(playlist);
                    }
                }
                // Keep the saved shuffle and repeat modes on the expanded playlist
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320325_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // In case the stored modes are different than the previous ones
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop showing the list being refreshed
                hideRefreshProgress();
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio320325.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The error status arrives as an enum name; only an expansion error needs to hide
                // the refresh progress, while load and save errors change nothing here.
                String status = intent.getStringExtra(
                        "com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING :
                        case ERROR_SAVING :
                            break;
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }
}
