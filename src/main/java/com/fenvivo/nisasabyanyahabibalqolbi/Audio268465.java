/*
 * Runs an audio playlist screen: a list of tracks plus transport controls (play, pause, previous,
 * next, shuffle, repeat, seek bar) driven by a bound AudioService. The activity keeps its own
 * playlist and compares it with the service's list through isPlayingPlaylist; only when they match
 * do the controls and broadcasts act on live playback. Loading, expanding and saving the list go
 * to Audio268465_PlaylistManager by intent, with results coming back to PlaylistManagerReceiver,
 * while AudioServiceReceiver tracks playback state. Receivers and the service binding are set up
 * in onStart and torn down in onStop. Shuffle and repeat modes are kept in SharedPreferences and
 * copied into both the local and the service playlist, and a track info dialog is filled by
 * background lookup tasks started from onPrepareDialog.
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

/**
 * Serves as the click listener for every transport button, the row click listener and the context
 * menu builder for the list adapter, so all three input paths end in the methods of this class.
 */
public
class Audio268465 extends AndromoActivity
    implements
            View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts at -1 as a "not looked up yet" marker; onCreate resolves it once through
     * AppInfo.getAppNameId, and the share actions use it to build the fallback text when no track
     * can be described.
     */
    int appNameId = -1;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private
    static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();
    private
    static boolean sAnalyticsEnabled = true;

    /**
     * These three values name which sound slot a track is being set as (ringtone, notification,
     * alarm) and also serve as the request codes given to requestPermissions, so
     * onRequestPermissionsResult can map the answer back to the slot. READ_PERMISSION is the
     * ringtone slot.
     */
    private static final int READ_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; kept
     * apart from 1 to 3 so onActivityResult does not mix it up with the storage permission
     * requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;
    /**
     * Both hold -1 when no sound-setting request is waiting; they carry the slot and track index
     * across the asynchronous permission dialogs and are reset to -1 whenever a request is
     * finished, denied or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * The list shown in the RecyclerView; it may be a different object from the service's list,
     * and isSameAs decides whether the two count as the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours hold this starting value only until applyToolbarTheme replaces them from the
     * theme or the toolbar swatch; transport buttons use activeColor and the shuffle and repeat
     * icons use inactiveColor when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * serviceBinding is set before bindService is called and serviceBound once onServiceConnected
     * runs; onStart checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Records that the refresh action should show progress but the menu item did not exist yet;
     * onCreateOptionsMenu expands it later, and the value survives rotation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected or updateList starts playback at index 0
     * and clears it again, so playback starts at most once per request.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and dropped in onStop so a background cache check does not outlive the visible
     * activity.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheStore cacheTask;

    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled by the blinker each time it runs, so the current-time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it from
     * background lookup callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog; updateTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the text of the track info dialog; showTrackInfo and the
     * lookup callbacks write them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; a non-null value restored in onCreate means a lookup
     * was in progress when the activity was recreated.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task running for trackInfoItem; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    InfoTaskBase trackInfoTask;
    /**
     * Volatile, so a read on the UI thread sees the latest write made from any thread;
     * hasNewTrackInfo compares a track URL against it, and it is saved in instance state.
     */
    volatile String lastBadHtml;
    /**
     * On connect, the activity takes the service, shows its current position, starts blinking if
     * paused, and decides whose playlist wins: an empty service list receives ours, an equal one
     * replaces our object so both sides share the same index and state, and a different one is
     * left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public
        void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the running service; the cast assumes the binder
            // came from AudioService.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the screen binds gets the blinking time
            // display at once, the same as a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy == null || playlistCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlistCopy)) {
                    // The service's instance is adopted so later index changes made by the service
                    // are what the list shows; the adapter is pointed at the same object.
                    playlist = playlistCopy;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistCopy);
                    }
                }

                // A start requested before the service was connected is carried out here, once the
                // service exists.
                if (refreshPending) {
                    // Will play after refreshing
                    playTrackAt(0); // Start at top of playlist
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from either playlist, so they
            // match what the menu and the click handlers read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public
        void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public
        void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache service is asked to load its cache under this file name as soon as it
            // connects; the other cache calls in this class check audioCacheService for null
            // first.
            audioCacheService.requestCache("Audio268465_cache.dat");
        }

        @Override
        public
        void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping cacheTask here means a new store is needed after the next connect.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Runs each time the Blinker ticks, flipping the current-time view between visible and
     * invisible; the Paused case starts it, and the Playing, Preparing and Stopped cases stop it
     * and set the view back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public
        void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds share text from a track's tags. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a URL, when present, is added after a space. With no title
     * the URL alone is used. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem track)
    {
        String trackDisplay = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackDisplay = title + " (";
                    if (hasArtist) {
                        trackDisplay += artist;
                        if (hasAlbum) trackDisplay += ", " + album;
                        if (hasYear) trackDisplay += ", " + year;
                    } else {
                        if (hasAlbum) {
                            trackDisplay += album;
                            if (hasYear) trackDisplay += ", " + year;
                        } else {
                            if (hasYear) trackDisplay += year;
                        }
                    }
                    trackDisplay += ")";
                } else {
                    trackDisplay = title;
                }

                if (track.hasUrl()) {
                    if (trackDisplay.length() > 0) trackDisplay += " ";
                    trackDisplay += track.url;
                }
            } else {
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    trackDisplay = track.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDisplay);
    }

    /**
     * Records the slot and track as pending, then either acts at once when storage write
     * permission is granted (clearing the pending values) or asks for it. When the system says a
     * rationale should be shown, a confirm dialog comes first; otherwise the request goes straight
     * out with the slot as its request code.
     */
    private void setAudioAs(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            switch (type) {
            case READ_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public
                            void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending slot is the same value as type, so the request
                                    // code still maps back to the right slot in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio268465.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public
                            void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Dispatches the transport controls by view id; every action that changes playback is sent to
     * the service as an intent through startService rather than by calling it directly.
     */
    @Override
    public
    void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Play makes the service's list our list before starting, and the index extra
                // resumes from the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist); // Make sure playlist is set.
                audioService.startIndex = 0;
                Intent servIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                servIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex()); // Resume from last track.
                servIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
                startService(servIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent servIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(servIntent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent servIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(servIntent);
            }
            break;

        case R.id.prev:
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the local current index moves and the list is redrawn, so no playback
            // starts.
            if (isPlayingPlaylist()) {
                Intent servIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(servIntent);
            } else {
                if (playlist != null) {
                    playlist.previous(); // Sets current index
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio268465.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.next:
            if (isPlayingPlaylist()) {
                Intent servIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(servIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL); // Sets current index
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio268465.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Shuffle flips between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
        // playlist's field.
        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode each time.
        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
            break;
        }
        }
    }

    /**
     * May be called from a background callback, so the lookup state is cleared at once and all
     * view work is posted to the handler. The posted runnable removes the progress dialog, builds
     * the title and listener statistics from the metadata, blanks artist, album and year, and
     * shows the track info dialog.
     */
    void showTrackInfo(final AudioItem currentTrack, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public
                void run()
                {
                    removeDialog(Dialogs.GETTING_TRACK_INFO);
                    String shoutcast;
                    // The empty marker is compared by identity, so only that exact instance counts
                    // as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.emptyInfo()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog shows the track title, a blank line, then
                        // the song title; an empty song title leaves just the track title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                currentTrack.title + lineSeparator + lineSeparator +
                                        metadata.getSongTitle() :
                                currentTrack.title;
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        shoutcast = "";
                        trackInfoTitle = currentTrack.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);
                    hasNewTrackInfo(currentTrack.url);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on which button was pressed;
     * a back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * True only when the service exists, we have a playlist, and the service's list counts as the
     * same playlist; most playback UI and every AudioServiceReceiver update depend on this test.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the pause button only when playback is running and the service is playing this list;
     * in every other case the play button is shown. Both buttons are looked up lazily and kept in
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingList = isPlayingPlaylist();
        // Set visibility of play/pause button
        boolean isPlaying = playing;
        if (isPlaying && isPlayingList) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the
     * indicator, saves the mode and shows the toast. The service list is reshuffled only when its
     * content differs from the local list; with matching content only its mode is set.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String presetTitle)
    {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum name so getSavedShuffleMode can read it back with valueOf;
                // commit writes before returning.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (presetTitle != null && presetTitle.length() > 0) {
            showToast(presetTitle);
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local list, then updates the indicator and
     * saves the enum name under "REPEAT_MODE" for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String presetTitle)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (presetTitle != null && presetTitle.length() > 0) {
            showToast(presetTitle);
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it; empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio268465.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the active colour comes from the toolbar_theme attribute's text colour (unchanged
     * if that attribute is missing); otherwise the given colour is used. The inactive colour is
     * derived from the same theme and the active colour, then play, pause, previous, next and the
     * time texts get the active colour while the shuffle and repeat icons start inactive.
     */
    private void applyToolbarTheme(int toolBarTextColor)
    {
        int textView;
        int toolbarTheme;

        if (toolBarTextColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textView = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeColor = textView;
            }
        } else {
            activeColor = toolBarTextColor;
        }
        // inactiveColor falls back to activeColor when no toolbar theme resolves.
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }

        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView)findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony, with a toast for each failure. If all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current, reads the track through the adapter, hands our list to the
     * service and sends a play intent with that index. Clearing trackTitleView makes the next
     * updateSeekBar rewrite the title. If the service is not bound yet, the same intent is used to
     * bind, and onServiceConnected updates the seek bar; otherwise it is updated now.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent servIntent = new Intent(audioService.getPlayAction(), null, Audio268465.this, audioService.getClass());
            servIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.TRACK_INDEX", trackIndex);
            startService(servIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(servIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, not the intent,
     * so setCurrentPlaylist must run before the service starts; the service writes it under the
     * given file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.SAVE", null,
                Audio268465.this, Audio268465_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                "Audio268465_playlist.json");
        Audio268465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns "audio_event" as the analytics event name.
     */
    private static
    String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int typeNameId = 0;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is true; from 23 on the
     * user must allow it in system settings.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Saves the slot and track as pending, then asks the user to open the system write-settings
     * screen for this package; the answer arrives in onActivityResult with
     * PERMISSION_REQUEST_CODE, and a refusal or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public
                    void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvivo.nisasabyanyahabibalqolbi"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public
                    void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony. The result hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true; // Just in case
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Shows the refresh progress when the menu item exists; if the menu is not built yet,
     * progressActive is set and onCreateOptionsMenu calls this again once the item exists.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Background check that reconciles the cache service's records with the playlist and the
     * player. The activity field must be assigned before execute, since doInBackground
     * dereferences it without a check. It returns whether any record changed, and onPostExecute
     * then redraws the list.
     */
    final
    class CacheStatusTask extends AsyncTask
    {
        @Override
        protected final
        Object doInBackground(Object[] params)
        {
            // If there's a playlist, check its tracks against the cache folder.
            // If no longer cached, remove cached status in database.
            // If in database, but queued, cache now.
            // If in database, but isn't in the cache folder, remove from database.
            boolean updateUI = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache flags are read once per run, so a preference change made during the loop
                // takes effect on the next run.
                boolean cacheOnPlay = CachePrefs.isCacheEnabled();
                boolean cacheQueued = CachePrefs.isAutoDownloadEnabled();
                boolean isPlayingPlaylist = false;
                AudioItem playedItem = null;
                if (activity.audioService != null) {
                    isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, playedItem becomes the empty item so no track
                    // here counts as the playing one.
                    playedItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = 0;
                    trackCount = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop's cancel end the loop between
                    // tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.matches(playedItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record stays cached only when caching on play is enabled
                                    // and the file still exists. Example: caching enabled and the
                                    // file present keeps the flag; caching disabled clears the
                                    // flag even if the file is there.
                                    boolean keepCachedStatus =
                                            cacheOnPlay && activity.audioCacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!keepCachedStatus) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded now only when auto-download is on
                                // and the track can be cached and is not live.
                                if (state == CacheItem.CacheState.QUEUED && cacheQueued) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Reset invalid play status
                                    if (!isPlayingPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The playing track's record is made to match the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (isPlayingPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without the audio service only the cached-flag check runs; play states are
                    // not touched because nothing can say which track is playing.
                    int trackCount = 0;
                    trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                if (activity.audioCacheService.getCacheItem(uri).cached) {
                                    boolean keepCachedStatus =
                                            cacheOnPlay && activity.audioCacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!keepCachedStatus) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service to update
            }

            // Boxed so the untyped AsyncTask can carry it to onPostExecute.
            return new Boolean(updateUI);
        }

        @Override
        protected final
        void onPostExecute(Object param)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean updateUI = ((Boolean)param).booleanValue();
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final
        void onCancelled()
        {

        }

        Audio268465 activity;
    }

    /**
     * Re-finds the seek bar each call. It stays disabled unless the service is playing this list;
     * when the track is prepared, maximum, position and both time texts come from the service (-1
     * shows 0:00), and the title is written only if trackTitleView was cleared. While playing,
     * progressUpdater is scheduled one second ahead.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    String timeString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every call; only user drags seek, and only while
                // the service plays this list, though the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public
                    void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public
                    void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public
                    void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                // Reached only when the service is playing this list, so the buttons follow the
                // service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls to the
     * row saved by savePlaybackState. These activity-private preferences are separate from the
     * getPrefs file. A pending refresh start plays from index 0 when the service is stopped, or
     * paused on a different list.
     */
    private void updateList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio268465);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrackAt(0); // Start at top
            }
            refreshPending = false;
        }
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this list, so events about
     * another list never change this screen.
     */
    public
    class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return; // Ignore non-streaming events

            if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.STATE");
                intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws for null or an
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // While preparing, the title comes from the service, the pause button shows, and
                // the seek bar and time go back to zero for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Pausing shows the play button and starts blinking the time; the position display
                // is left as it is.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                // On stop, reset the position to 0:00 and stop the blinker, leaving the time shown.
                // The title is cleared unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Update track status display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so row status icons follow playback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found by updateSeekBar
                // or a stop event.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string. A non-empty text arriving while stopped
                // blanks the title instead, unless the title already shows no_track.
                String nowPlaying = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.ERROR_MESSAGE");
                // Errors replace the title text; there is no separate error view.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public
    class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
     */
    public
    class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing yet.
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR".equals(action)) {
                // do nothing yet.
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeInMilliseconds is passed on as the
     * allowed age. onCreate and onRestart pass 86400000 ms (24 hours), and onCreate passes 0 while
     * track info is shown or being fetched.
     */
    private
    void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.LOAD", null,
                Audio268465.this, Audio268465_PlaylistManager.class);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                "Audio268465_playlist.json");
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Places a freshly built playlist, carrying the id, saved modes and owner class, in the
     * manager's static slot, then asks the manager to expand it from the four track resource
     * arrays and save it afterwards. The refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status collapses it.
     */
    private
    void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio268465_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.playlistId = "Audio268465/playlist_751157_495624_268465";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio268465_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio268465_track_files);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio268465_track_titles);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio268465_track_descriptions);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio268465_track_types);
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.FILENAME",
                "Audio268465_playlist.json");
        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        expandRefreshAction();
    }

    /**
     * Receives manager results. A loaded list replaces ours, gets the saved modes, is synced into
     * the service, shown and saved again; a missing saved list triggers an expansion; an expanded
     * list is taken over the same way but not saved here, since the expand request already asked
     * the manager to save.
     */
    public
    class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isPlaylistPlaying = false;
            if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or is
                // playing the list shown so far, so the new list may take its place in the
                // service.
                isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                // The manager hands the result over through its static slot; a null result leaves
                // the current list in place.
                Playlist newPlaylist = Audio268465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Restore repeat mode and playlist mode to expanded playlist
                isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio268465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is collapsed even when no list came back.
                collapseRefreshAction();
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvivo.nisasabyanyahabibalqolbi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts that track.
     */
    @Override
    public
    void onItemClick(int position)
    {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id as the list position, which onContextItemSelected reads back.
     * Nothing is added for an invalid position, and the ringtone entry needs telephony.
     */
    @Override
    public
    void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the list position from the item id and the action from the group id. For the sound
     * slots the write-settings grant is checked first, and setAudioAs then checks storage
     * permission; without the settings grant the request is parked until onActivityResult.
     */
    @Override
    public
    boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        String trackDisplay;
        int trackIndex = item.getItemId();
        // An item id of -1 is not a list position, so the superclass handles it.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAudioAs(READ_PERMISSION, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(READ_PERMISSION, trackIndex);
            }
            break;

        case 2: // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAudioAs(NOTIFICATION_PERMISSION, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(NOTIFICATION_PERMISSION, trackIndex);
            }
            break;

        case 3: // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAudioAs(ALARM_PERMISSION, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(ALARM_PERMISSION, trackIndex);
            }
            break;

        case 4: // Share
            if (shareEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Share text is the track description; a zero-length result falls back to
                        // listening_to with the app name.
                        trackDisplay = describeTrack(selectedItem);
                        if (trackDisplay.length() == 0) {
                            trackDisplay = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDisplay);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 6: // Track info
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(trackIndex);
                if (selectedTrack != null) {
                    selectedTrack.type.isLive();
                    trackInfoItem = selectedTrack;
                    // showDialog calls onPrepareDialog, which starts the lookup for trackInfoItem.
                    showDialog(Dialogs.GETTING_TRACK_INFO);
                }
            }
            break;

        // Downloads a cacheable, non-live track and plays it when done; with the cache service
        // bound the call is direct, otherwise an intent with AUTOPLAY true starts the service.
        case 11: // Download and play
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadAudio(selectedItem.url, false, true);
                    } else {
                        intent = new Intent(
                                "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Same as download and play but without autoplay, so the track is only queued for
        // download.
        case 12: // Add to download queue
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadAudio(selectedItem.url, false, false);
                        return true;
                    } else {
                        intent = new Intent(
                                "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

        case 13: // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.url);
                    return true;
                }
            }
            break;

        case 14:
        case 15: // Play track
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service plays this list and the chosen row is the
        // current track; other rows are ignored.
        case 16: // Pause track
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent servIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(servIntent);
                }
            }
            break;

        case 17: // Stop track
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent servIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(servIntent);
                }
            }
            break;

        // Rewinds the current track in the player and clears its saved progress; for any other row
        // only the cache service's saved progress is set to 0. The list is redrawn only if
        // something was reset.
        case 18: // Reset track progress
            boolean playingTrack = false;
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                    playingTrack = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    playingTrack = true;
                }
                // Update track status display
                if (playingTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Deletes the cached file directly when bound, or by a DELETE intent to the cache service
        // otherwise.
        case 19: // Delete cached audio
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteAudio(selectedItem.url);
                    } else {
                        intent = new Intent(
                                "com.fenvivo.nisasabyanyahabibalqolbi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.FROM_URI", selectedItem.url);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch report the item as handled, even when their checks
        // stopped them from doing anything.
        return true;
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive colour; SHUFFLE
     * keeps the current icon and uses the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (playlistMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; the final colour filter is applied after the switch in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false. Example:
     * lastBadHtml null and URL "x" gives true, while the same "x" stored earlier gives false.
     */
    private boolean hasNewTrackInfo(String badHtml)
    {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * A named preferences file shared by every activity that opens the same name; it holds shuffle
     * and repeat modes, unlike getPreferences, which holds this activity's list position.
     */
    private
    SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvivo.nisasabyanyahabibalqolbi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf either returns a constant or throws,
     * so the playlist and service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's state and current
     * index, into this activity's preferences; updateList scrolls back to the saved row. It runs
     * in onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist listToSync)
    {
        // Update playlist in service to match the one we're displaying.
        // But don't clobber playlist that's actually playing.
        if (audioService != null && listToSync != null) {
            // With no service list the new list goes straight to the service below; otherwise the
            // service's list is checked first.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(listToSync)) {
                        return;
                    }
                    // Sync currentIndex with playing track
                    int servicePlayingIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Example: index 3 holding a different item, or -1, causes a
                    // search of the new list by item, then by URL; a valid result becomes the new
                    // list's current index.
                    boolean needNewIndex = servicePlayingIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(servicePlayingIndex), audioService.getCurrentItem());
                    if (needNewIndex) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlayingIndex = listToSync.indexOf(serviceItem);
                            if (servicePlayingIndex == -1) {
                                servicePlayingIndex = listToSync.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            servicePlayingIndex = -1;
                        }
                    }
                    if (listToSync.isValidIndex(servicePlayingIndex)) {
                        listToSync.setCurrentIndex(servicePlayingIndex);
                    }
                }

                // The new list takes the service's playback state so row status matches what is
                // actually playing.
                listToSync.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(listToSync);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar and current time from the service once per second and posts itself
     * again only while playing. Since onStop clears seekBar, a run left pending after onStop does
     * nothing and the chain ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public
        void run()
        {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                String timeString;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    // A -1 position is passed to the seek bar as is, while the text shows 0:00.
                    seekBar.setProgress(currentPosition);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected
    boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public
    String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected
    boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected
    boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected
    boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected
    String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio268465_activity_title);
    }

    @Override
    protected
    String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public
    void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected
    void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the toolbar title, inflates the controls stub and wires every button to onClick, sets
     * up the list, restores saved dialog and status state, then starts or resumes getting the
     * playlist. It ends with volume, ad, display rotation and the toolbar colours.
     */
    @Override
    public
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio268465_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True while the track info dialog is shown or being prepared
        boolean showingOrGettingTrackInfo = false;
        // Keys here mirror those written in onSaveInstanceState; a non-null saved item means a
        // track info lookup was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingOrGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load list of tracks
        refreshPending = false;
        // When the manager is idle, expandable track lists are loaded from the saved file and
        // non-expandable ones are built now from the resource arrays. When it is already busy,
        // only the flags are recomputed for a fresh start, and progress is shown if it is
        // expanding.
        if (!Audio268465_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create intent and start loading/expanding track list
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio268465_track_types,
                    R.array.Audio268465_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While track info is shown or being fetched, 0 is passed as the maximum age
                // instead of 86400000 ms (24 hours).
                loadPlaylist(showingTrackInfo || showingOrGettingTrackInfo ? 0 : 86400000L);
            } else {
                // Built synchronously from the four resource arrays with the saved modes, so the
                // list shows without waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio268465/playlist_751157_495624_268465";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.
                        withResources(this,
                                R.array.Audio268465_track_files,
                                R.array.Audio268465_track_titles,
                                R.array.Audio268465_track_descriptions,
                                R.array.Audio268465_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getSavedShuffleMode();
                tracksExpander.repeatMode = getSavedRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio268465_track_types,
                        R.array.Audio268465_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio268465_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    public
    void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected
    void onPause()
    {
        super.onPause();

        // The list position and playlist state are saved whenever the screen loses focus.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected
    void onResume()
    {
        super.onResume();
    }

    /**
     * Called after the system write-settings screen. If writing is now allowed and a request is
     * pending, setAudioAs resumes it and may still ask for storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioAs(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the slot types from setAudioAs; a grant sets the pending track as
     * that sound. The pending values are cleared afterwards whatever the answer, even for codes
     * passed to the superclass.
     */
    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case READ_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public
    Object onRetainCustomNonConfigurationInstance()
    {
        // Records that this instance is being kept across a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back; the dialog's scroll offset is taken from the live
     * view only while the dialog is showing.
     */
    @Override
    public
    void onSaveInstanceState(Bundle outState)
    {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * When the list is expandable, restarting checks the manager's stored status: EXPANDED
     * triggers a new expansion, SAVED a load with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected
    void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio268465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService with its START action unless a bind is done or in progress, registers the
     * three receivers if they are not already set, and refreshes the seek bar. The receivers stay
     * registered only until onStop.
     */
    @Override
    protected
    void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The seek bar and buttons cannot follow playback until onServiceConnected runs; this bind
        // is asynchronous.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent servIntent = new Intent("com.fenvivo.nisasabyanyahabibalqolbi.audio.action.START", null,
                    Audio268465.this, AudioService.class);
            servIntent.putExtra("com.fenvivo.nisasabyanyahabibalqolbi.extra.PLAYER_TYPE", 0);
            bindService(servIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.fenvivo.nisasabyanyahabibalqolbi.Audio268465.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters and nulls every receiver so onStart can
     * register fresh ones, and drops cached views so they are found again.
     */
    @Override
    protected
    void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio268465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Cancels any running track info lookup and drops the service reference; onServiceDisconnected
     * does not clear it.
     */
    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * A background of -1 leaves the controls' background alone; the text colour goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected
    void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected
    void onUserLeaveHint()
    {
    }

    /**
     * TRACK_INFO inflates its content view and returns a cancelable dialog whose OK and cancel
     * both clear showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose
     * cancel stops the lookup task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected
    Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog = null;

        switch (id) {
        case Dialogs.TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public
                        void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public
                        void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

        case Dialogs.GETTING_TRACK_INFO:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public
                void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true /* mayInterruptIfRunning */);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(Dialogs.GETTING_TRACK_INFO);
                    }
                }
            });

            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a dialog is shown. For GETTING_TRACK_INFO it starts the lookup for
     * trackInfoItem: live streams get metadata through CallbackHolder, assets through
     * AssetInfoTask, other recorded tracks through StreamInfoTask. When there is no item, a
     * handler post takes over.
     */
    @Override
    protected
    void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case Dialogs.GETTING_TRACK_INFO:
            final AudioItem currentTrack = trackInfoItem;
            if (currentTrack != null) {
                if (currentTrack.type.isLive()) { // Streaming Audio
                    // hasNewTrackInfo false means the URL is null or equals lastBadHtml; the
                    // dialog then shows at once with empty metadata instead of starting a fetch.
                    if (!hasNewTrackInfo(currentTrack.url)) {
                        showTrackInfo(currentTrack, TrackMetadata.emptyInfo());
                    } else {
                        trackInfoItem = currentTrack;
                        // Every success and error goes first to liveHelper; the wrapper adds its
                        // own error handling after that call.
                        final CallbackHolder.Callback liveHelper = new Audio268465$16(this, currentTrack);
                        CallbackHolder.Callback trackInfoTaskCallback = new CallbackHolder.Callback()
                        {
                            @Override
                            public
                            void onSuccess(TrackMetadata metadata)
                            {
                                liveHelper.onSuccess(metadata);
                            }

                            @Override
                            public
                            void onError(final String html, int code)
                            {
                                // On error the lookup state is cleared, and a posted runnable
                                // removes the progress dialog and shows the error text in a toast.
                                liveHelper.onError(html, code);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public
                                        void run()
                                        {
                                            removeDialog(Dialogs.GETTING_TRACK_INFO);
                                            showToast(getString(R.string.track_info_failed, html));
                                        }
                                    });
                                }
                            }
                        };
                        trackInfoTask = new CallbackHolder(trackInfoTaskCallback);
                        ((CallbackHolder)trackInfoTask).execute(currentTrack.url);
                    }
                } else { // Recorded Audio
                    trackInfoItem = currentTrack;
                    TrackInfoListener trackInfoTaskCallback = new Audio268465$17(this, currentTrack);

                    if (currentTrack.isAsset()) {
                        trackInfoTask = new AssetInfoTask(trackInfoTaskCallback);
                        try {
                            String currentURI = currentTrack.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "tracks" and URL "a.mp3" open "tracks/a.mp3"; an empty or
                            // null folder opens the URL as is.
                            if (folder != null && !"".equals(folder)) {
                                currentURI = folder + "/" + currentURI;
                            }
                            ((AssetInfoTask)trackInfoTask).execute(this.getAssets().openFd(currentURI));
                        } catch (IOException e) {
                            // openFd throws IOException when the asset cannot be opened; the
                            // progress dialog is removed and the track shown without its tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio268465$18(this, currentTrack));
                            }
                        }

                    } else {
                        trackInfoTask = new StreamInfoTask(trackInfoTaskCallback);
                        ((StreamInfoTask)trackInfoTask).execute(currentTrack.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio268465$19(this));
                }
            }

            break;

        case Dialogs.TRACK_INFO:
            // The info dialog is refilled from the trackInfo fields each time it is shown.
            updateTrackInfoViews();
            break;

        default:
            break;
        }
    }

    /** Fills the track info view (dialog 2) from the fields, when that view exists. */
    void updateTrackInfoViews()
    {
        // Does nothing unless the dialog is flagged as showing and its view exists. Each section's
        // heading, divider and text appear only when that field is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
            // Update contents of dialog
            TextView contents;
            View heading;
            View line;
            String text;

            contents = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (contents != null) {
                // A null or empty title shows the track_has_no_title string, so the title row is
                // never blank.
                text = trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;
                contents.setText(text);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            contents = (TextView)trackInfoView.findViewById(R.id.artist_text);
            text = trackInfoArtist;
            if (text != null && text.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (contents != null) {
                    contents.setText(text);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (contents != null) contents.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            contents = (TextView)trackInfoView.findViewById(R.id.album_text);
            text = trackInfoAlbum;
            if (text != null && text.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (contents != null) {
                    contents.setText(text);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (contents != null) contents.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            contents = (TextView)trackInfoView.findViewById(R.id.year_text);
            text = trackInfoYear;
            if (text != null && text.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (contents != null) {
                    contents.setText(text);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (contents != null) contents.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            contents = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            text = trackInfoShoutcast;
            if (text != null && text.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (contents != null) {
                    contents.setText(text);
                    contents.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (contents != null) contents.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            contents = (TextView)trackInfoView.findViewById(R.id.description_text);
            text = trackInfoDescription;
            if (text != null && text.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (contents != null) {
                    contents.setText(text);
                    contents.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new text is laid out; the saved
                    // offset restores the position across recreation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public
                            void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (contents != null) contents.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the track info lookup: the running task and the pending item are cleared. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Inflates the options menu. With shareInActionBar the share item always shows in the action
     * bar with the share icon; otherwise it is removed. The refresh item is kept only when
     * refreshNeeded, and a progress state set before the menu existed is applied now.
     */
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu)
    {
        boolean superSuccess = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem gotoCurrent = menu.findItem(R.id.share);
            if (gotoCurrent != null) {
                gotoCurrent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (gotoCurrent != null) {
                    gotoCurrent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    gotoCurrent.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items through this overload with the same inflater.
        superSuccess = super.onCreateOptionsMenu(inflater, menu, false);

        return superSuccess;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * stopped marks an item as handled here, so the superclass is not asked. Share prefers the
     * service's now-playing text and current URL, then describes the local current track, and
     * falls back to the app name when both give nothing.
     */
    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        boolean stopped;
        Intent intent = null;
        String trackDisplay;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        stopped = false;

        switch (item.getItemId()) {
        case R.id.share:
            trackDisplay = "";
            if (audioService != null && audioService.isPrepared()) {
                // Is using streaming audio player.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackDisplay = getString(R.string.listening_to, title);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasUrl()) {
                    if (trackDisplay.length() > 0) {
                        trackDisplay += " ";
                    }
                    trackDisplay += trackItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDisplay = describeTrack(playlist.getCurrentItem());
            }
            if (trackDisplay.length() == 0) {
                trackDisplay = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackDisplay);
            startActivity(intent);
            stopped = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent servIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(servIntent);
            }
            stopped = true;
            break;

        case R.id.refresh:
            // Save state so we can return to current position
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            stopped = true;
            break;

        // Menu shuffle changes pass no title, so no toast appears; they leave stopped false, so
        // the item is also passed to the superclass.
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            break;

        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                stopped = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                stopped = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                stopped = true;
            }
            break;

        // Scrolls only when the playlist has a current item; otherwise a toast says there is none.
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentItem() != null) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            stopped = true;
            break;

        // Use stopped flag for cases where we don't want super to handle it.
        default:
        }
        // Items this method did not mark as handled go to the superclass, and its answer becomes
        // the result.
        if (!stopped) {
            if (super.onOptionsItemSelected(item)) {
                stopped = true;
            }
        }

        return stopped;
    }

    /**
     * Ids passed to showDialog, removeDialog and the dialog callbacks to tell the finished track
     * info dialog (2) from the progress dialog shown while fetching (3).
     */
    public
    class Dialogs
    {
        public final
        static int TRACK_INFO = 2;
        public final
        static int GETTING_TRACK_INFO = 3;
    }

}
